/*
 * Static helpers shared across the app: reading a raw resource as text, converting birthdays
 * between a day-first local form and a year-first server form, fallback number parsing, emulator
 * detection, and mapping FTW and heart-rate values to five zones. For those zones the code picks
 * colours, levels, the fraction through the current zone and animation drawables. The FTW zones
 * end at 55, 75, 90 and 105 and the heart-rate zones at 60, 70, 80 and 90. These bounds are
 * written out again in each method rather than read from the arrays at the top.
 */
package com.talterix.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talterix.R;
import com.talterix.ble.common.UserData;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * Colour resource ids for zones 1 to 5, in the same order as the bound arrays below.
     */
    public static int[] zoneColors = {
            R.color.rpm_level_1,
            R.color.rpm_level_2,
            R.color.rpm_level_3,
            R.color.rpm_level_4,
            R.color.rpm_level_5
    };
    public static int[] ftwZoneMaxes = {55, 75, 90, 105, 150}; // max ftw per zone
    /**
     * Upper bound of each heart-rate zone; colorIntForHrValue and heartrateZonePercent repeat
     * these numbers, so any change must be made in all three places.
     */
    public static int[] hrpmZoneMaxes = {60, 70, 80, 90, 100};

    /**
     * Decodes the resource as UTF-8 line by line and adds a newline after each line, so non-empty
     * text always ends in a newline; after a read error, the lines read so far are returned.
     */
    public static String getHtmlFromRawResource(Context context, int resourceId) {
        String html = "";
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        if (null != inputStream) {
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while (null != (line = bufferedReader.readLine())) {
                    builder.append(line);
                    builder.append("\n");
                }
            } catch (IOException e) {
                Log.e("ApplicationUtils", String.format("Unable to load resource %s: %s", resourceId, e.getMessage()));
            } finally {
                // Closing inside finally releases the stream even when reading fails; a failure to
                // close is only logged.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("ApplicationUtils",  String.format("Unable to load resource %s: %s", resourceId, e.getMessage()));
                }
            }
            html = builder.toString();
        }
        return html;
    }

    /**
     * Mudar formato de data para enviar para o servidor
     */
    public static String convertBirthDayToRequestServer(String birthDay) {
        SimpleDateFormat format;
        Date date;
        // A null reference, or any text containing "null", yields an empty string.
        if (birthDay != null && !birthDay.contains("null")) {
            // A dotted date such as 25.12.1990 becomes 25/12/1990 so the dd/MM/yyyy pattern can
            // parse it, and it is then written as 1990-12-25.
            if (birthDay.contains("."))
                birthDay = birthDay.replace(".", "/");
            try {
                format = new SimpleDateFormat("dd/MM/yyyy");
                date = format.parse(birthDay);
                format = new SimpleDateFormat("yyyy-MM-dd");
                birthDay = format.format(date);
            } catch (ParseException e) {
                // When parsing fails, the slash-normalised input is returned as it is.
                e.printStackTrace();
            }
            return birthDay;
        } else {
            return "";
        }
    }

    /**
     * True for null, for an empty string, or for the word "null" in any letter case.
     */
    public static boolean emptyOrNull(String text) {
        return TextUtils.isEmpty(text) || text.equalsIgnoreCase("null");
    }

    public static String convertBirthDayToStoreLocal(String birthDay) {
        SimpleDateFormat format;
        Date date;
        // Reverses the server conversion: 1990-12-25 becomes 1990/12/25, is parsed as yyyy/MM/dd
        // and is written as 25-12-1990; if parsing fails, the slash form is returned.
        if (birthDay != null && !birthDay.contains("null")) {
            if (birthDay.contains("-")) {
                birthDay = birthDay.replace("-", "/");
            }
            try {
                format = new SimpleDateFormat("yyyy/MM/dd");
                date = format.parse(birthDay);
                format = new SimpleDateFormat("dd-MM-yyyy");
                birthDay = format.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return birthDay;
        } else {
            return "";
        }

    }

    public static boolean shouldSimulateBikes() {
        // Bikes are simulated exactly when isEmulator detects an emulator.
        return isEmulator();
    }

    public static boolean isEmulator() {
        // Checks build strings reported by stock emulators and Genymotion; a single match is
        // enough to return true.
        return Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }



    public static int colorIntForFtwValue(int ftw,
                                          Resources resources) {

        // Zero has its own colour; 1-55, 56-75, 76-90, 91-105 and 106 or more map to levels 1 to
        // 5, so 80 gives rpm_level_3.
        if (ftw == 0) return resources.getColor(R.color.preview_routine_ftw_0);

        if (ftw >= 1 && ftw <= 55) return resources.getColor(R.color.rpm_level_1);

        if (ftw >= 56 && ftw <= 75) return resources.getColor(R.color.rpm_level_2);

        if (ftw >= 76 && ftw <= 90) return resources.getColor(R.color.rpm_level_3);

        if (ftw >= 91 && ftw <= 105) return resources.getColor(R.color.rpm_level_4);

        if (ftw >= 106) return resources.getColor(R.color.rpm_level_5);

        // Reached only for negative values.
        return resources.getColor(0);

    }

    public static int colorIntForHrValue(int hr,
                                         Resources resources) {
        // Uses the same colours with heart-rate bounds; negative values fall into level 1, and
        // anything above 90 gets level 5.
        if (hr == 0) return resources.getColor(R.color.preview_routine_ftw_0);

        if (hr <= 60) return resources.getColor(R.color.rpm_level_1);

        if (hr <= 70) return resources.getColor(R.color.rpm_level_2);

        if (hr <= 80) return resources.getColor(R.color.rpm_level_3);

        if (hr <= 90) return resources.getColor(R.color.rpm_level_4);

        return resources.getColor(R.color.rpm_level_5);

    }

    public static int heatAnimationForTraining(UserData.TrainingMode trainingMode, int value) {
        // Every mode other than HR_TRAINING uses the FTW table; both tables return -1 when no
        // animation applies.
        if (trainingMode == UserData.TrainingMode.HR_TRAINING) {
            return heartRateAnimationResId(value);
        } else {
            return ftwAnimationResId(value);
        }
    }

    public static int heartRateAnimationResId(int value) {
        // Only the bands 66-70, 78-85, 92-94 and 95 or more have animations; a value between
        // bands, such as 75, returns -1.
        if (value >= 66 && value <= 70) {
            return R.drawable.icg0536_icgconnect_blue_electric_endurowheel;
        } else if (value >= 78 && value <= 85) {
            return R.drawable.icg0536_icgconnect_green_sweetspot_wheel;
        } else if (value >= 92 && value <= 94) {
            return R.drawable.icg0536_icgconnect_firewheel;
        } else if (value >= 95) {
            return R.drawable.icg0536_icgconnect_firewormhole_firewheel;
        }
        return -1;
    }

    public static int[] listAllSprites() {
        // Lists the four animation drawables, with the last one repeated, so the array has five
        // entries.
        return new int[]{
                R.drawable.icg0536_icgconnect_blue_electric_endurowheel,
                R.drawable.icg0536_icgconnect_green_sweetspot_wheel,
                R.drawable.icg0536_icgconnect_firewheel,
                R.drawable.icg0536_icgconnect_firewormhole_firewheel,
                R.drawable.icg0536_icgconnect_firewormhole_firewheel};
    }

    public static int getLevelByFTW(int ftw) {
        // Uses the same bounds as colorIntForFtwValue, except that zero and negative values count
        // as level 1.
        if (ftw <= 55) return 1;
        if (ftw >= 56 && ftw <= 75) return 2;
        if (ftw >= 76 && ftw <= 90) return 3;
        if (ftw >= 91 && ftw <= 105) return 4;
        if (ftw >= 106) return 5;
        return 0;
    }

    public static int parseInt(String input, int defaultIfFailed) {
        // Catches any exception, including NumberFormatException for null or non-numeric text,
        // prints the stack trace and returns the fallback.
        try {
            return Integer.parseInt(input);
        } catch(Exception e) {
            e.printStackTrace();
            return defaultIfFailed;
        }
    }

    public static float parseFloat(String input, float defaultIfFailed) {
        try {
            // Works the same way for floats; a null input throws inside parseFloat and also yields
            // the fallback.
            return Float.parseFloat(input);
        } catch(Exception e) {
            e.printStackTrace();
            return defaultIfFailed;
        }
    }

    public static void close(Closeable closeable) {
        try {
            // Accepts null and prints close failures instead of throwing them, so it can be called
            // from finally blocks.
            if (closeable != null) closeable.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the fraction of the way through the current heart-rate zone: the first zone spans 0
     * to 60 and each later zone spans ten, so 75 gives (75-70)/10 = 0.5; above 90 the divisor
     * stays 10, so 105 gives 1.5.
     */
    public static float heartrateZonePercent(int value) {
        if (value <= 60) {
            return ((float) value / 60f);
        } else if (value <= 70) {
            return ((float) (value - 60) / 10f);
        } else if (value <= 80) {
            return ((float) (value - 70) / 10f);
        } else if (value <= 90) {
            return ((float) (value - 80) / 10f);
        }


        return ((float)(value-90)/10f);
    }

    public static float ftwZonePercent(int value) {
        // Zone widths here are 55, 20, 15, 15 and 45, following ftwZoneMaxes; for example, 82
        // gives (82-75)/15 ≈ 0.47 and 150 gives exactly 1.0.
        if (value <= 55) {
            return ((float) value / 55f);
        } else if (value <= 75) {
            return ((float) (value - 55) / 20f);
        } else if (value <= 90) {
            return ((float) (value - 75) / 15f);
        } else if (value <= 105) {
            return ((float) (value - 90) / 15f);
        }
        return ((float) (value - 105) / 45f);
    }

    public static int ftwAnimationResId(int value) {
        // The FTW animation bands are 67-75, 85-95, 122-150 and 151 or more; any other value, such
        // as 100, returns -1.
        if (value >= 67 && value <= 75) {
            return R.drawable.icg0536_icgconnect_blue_electric_endurowheel;
        } else if (value >= 85 && value <= 95) {
            return R.drawable.icg0536_icgconnect_green_sweetspot_wheel;
        } else if (value >= 122 && value <= 150) {
            return R.drawable.icg0536_icgconnect_firewheel;
        } else if (value >= 151) {
            return R.drawable.icg0536_icgconnect_firewormhole_firewheel;
        }
        return -1;
    }

}
