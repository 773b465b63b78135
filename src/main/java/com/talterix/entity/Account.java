/*
 * Holds a user profile stored in the account table and filled from an API JSON object by
 * setValuesFromApi. Most values are kept as text and read through the *OrDefault helpers. Those
 * helpers parse the text and fall back to fixed values (heart rate 182, age 35, 75 kg, ftw 200)
 * when it is empty or not positive. Fitness level is stored as a code from fitnessLevelShort and
 * converted to and from its index 0 to 4. Date of birth is held as a Date and moves between the
 * API pattern yyyy-MM-dd and the picker and display pattern dd.MM.yyyy.
 */
package com.talterix.entity;

import android.text.TextUtils;
import android.util.Log;

import com.talterix.util.Utils;
import com.orm.dsl.Column;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "account")
public class Account {

    /**
     * fitnessLevelFull and fitnessLevelShort are index-aligned, so index i names the same level in
     * both; getFitnessLevelInt and setFitnessLevelInt convert between a code and its index.
     */
    public final static String[] fitnessLevelFull = {"VERY LOW", "LOW","MODERATE", "HIGH", "VERY HIGH"};
    public final static String[] fitnessLevelShort = {"vlow", "low","mod", "high", "vhigh"};
    /**
     * Resolves to "mod", index 2; setValuesFromApi stores it when user_type is empty.
     */
    public final static String defaultFitnessLevelShort = fitnessLevelShort[2];
    /**
     * Column ACCOUNT_NAME may not be null, yet the no-arg constructor leaves name null, so it must
     * be set before the row is stored.
     */
    @Column(name = "ACCOUNT_NAME", notNull = true)
    private String name;

    /**
     * Unique, so two stored accounts cannot share an email.
     */
    @Unique
    private String email;
    private String postcode;
    private String country;
    private Date dob;
    private String gender;
    private String weight;
    private String ftw;
    private String rateMax;
    private String fitnessLevel;
    private boolean colorMode;

    public Account() {
    }

    public Account(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        // A missing country is replaced by Locale.US's country code and written back to the field,
        // so later reads skip this branch.
        if (country == null) {
            country = Locale.US.getCountry();
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Locale.US keeps the output in ASCII digits whatever the device locale; a null dob gives an
     * empty string.
     */
    public String getDobForApi() {
        if (dob == null) {
            return "";
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return formatter.format(dob);
        }
    }

    public String getDobForDisplay() {
        if (dob == null) {
            return "";
        } else {
            // Uses the device default locale and the same dd.MM.yyyy pattern that setDobFromPicker
            // parses, so picker text and display text round-trip.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            return formatter.format(dob);
        }
    }

    public void setDobFromPicker(String dob) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // On unparsable text the exception is only printed, and dob keeps its previous value.
        try {
            this.dob = dateFormat.parse(dob);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDobFromApi(String dob) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Parses the pattern getDobForApi writes; a parse failure leaves dob unchanged.
        try {
            this.dob = dateFormat.parse(dob);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setValuesFromApi(JSONObject result) {
        // A null object is ignored and every field stays as it was.
        if (result == null) return;
        // Every key is read before any setter runs, so if one key is missing JSONObject.get throws
        // and none of the fields change.
        try {
            String name = result.get("name").toString();
            String email = result.get("email").toString();
            String postCode = result.get("postcode").toString();
            String country = result.get("country").toString();
            String gender = result.get("gender").toString();
            String fitnessLevel = result.get("user_type").toString();
            String dob = result.get("date_of_birth").toString();
            String weight = result.get("weight").toString();
            String ftw = result.get("ftw_result").toString();
            String rateMax = result.get("heart_rate_max").toString();
            String colorMode = result.get("color_mode").toString();
            setName(name);
            setEmail(email);
            setPostcode(postCode);
            setCountry(country);
            setDobFromApi(dob);
            // Empty values are normalised: gender, weight, ftw and rateMax become "", the fitness
            // level becomes the default code, and colorMode is true only for the exact text "1";
            // dob is passed on unchecked, so empty text fails to parse and keeps the old date.
            setGender(Utils.emptyOrNull(gender) ? "" : gender);
            setFitnessLevel(Utils.emptyOrNull(fitnessLevel) ? Account.defaultFitnessLevelShort : fitnessLevel);
            setWeight(Utils.emptyOrNull(weight) ? "" : weight);
            setFtw(Utils.emptyOrNull(ftw) ? "" : ftw);
            setRateMax(Utils.emptyOrNull(rateMax) ? "" : rateMax);
            setColorMode(Utils.emptyOrNull(colorMode) ? false : colorMode.equals("1"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getFtw() {
        return ftw;
    }

    public void setFtw(String ftw) {
        this.ftw = ftw;
    }

    public String getRateMax() {
        return rateMax;
    }

    public void setRateMax(String rateMax) {
        this.rateMax = rateMax;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFitnessLevel() {
        return fitnessLevel;
    }

    public void setFitnessLevel(String fitnessLevel) {
        this.fitnessLevel = fitnessLevel;
    }

    public boolean getColorMode() {
        return colorMode;
    }

    public void setColorMode(boolean colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Any gender other than a case-insensitive "female" counts as male, so "FEMALE" from setIsMale
     * gives false and "" gives true.
     */
    public boolean getIsMale() {
        return !gender.equalsIgnoreCase("female");
    }

    public void setIsMale(boolean isMale) {
        this.setGender(isMale ? "MALE" : "FEMALE");
    }

    public int getHeartRateMaxAsIntOrDefault() {
        String maxStr = this.getRateMax();
        // Missing or empty text, or a parsed value of 0 or less, yields 182; any other text must
        // be a whole number for Integer.parseInt.
        if (maxStr == null || maxStr.length() == 0) {
            return 182;
        }

        int max = Integer.parseInt(this.getRateMax());
        if (max <= 0) {
            max = 182;
        }
        return max;
    }

    public int getAgeOrDefault() {

        if (this.dob == null) return 35;

        // Age is the year difference, less one if today's day of year comes before the birth
        // day's; for example, birth on day 200 of year Y and today on day 150 of Y+30 give 29.
        Calendar date = Calendar.getInstance();
        date.setTime(this.dob);
        Calendar today = Calendar.getInstance();

        int diff = today.get(Calendar.YEAR) - date.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < date.get(Calendar.DAY_OF_YEAR)) {
            diff--;
        }

        // An age of 0 or less, from a birth date in the future or less than a year ago, falls back
        // to 35.
        if (diff <= 0) diff = 35;
        return diff;
    }

    /**
     * Falls back to 75 when the value is empty or zero; get_member gives the weight back as update_member sent it
     * ("72.00"), and the fraction is dropped. Negative values pass through unchanged.
     */
    public int getKilogramsAsIntOrDefault() {
        if (this.getWeight() == null || this.getWeight().length() <= 0) {
            return 75;
        }

        // The cast truncates, so "0.4" becomes 0 and then falls back to 75.
        int intWeight = (int) Float.parseFloat(this.getWeight());
        if (intWeight == 0) {
            intWeight = 75;
        }
        return intWeight;
    }

    public void setKilograms(int kilograms) {
        this.setWeight(String.valueOf(kilograms));
    }

    public int getFtwIntOrDefault() {
        if (this.getFtw() == null || this.getFtw().length() <= 0) {
            return 200;
        }

        // Integer.parseInt needs whole-number text here; a stored 0 falls back to 200 like empty
        // text, while negative values pass through.
        int ftw = Integer.parseInt(this.getFtw());
        if (ftw == 0) {
            ftw = 200;
        }
        return ftw;
    }

    public void setFtwInt(int ftw) {
        this.setFtw(String.valueOf(ftw));
    }

    public int getFitnessLevelInt() {
        int result = 0;

        String fitnessLevelStr = this.getFitnessLevel();
        // A null or empty level gives index 0.
        if (fitnessLevelStr == null || TextUtils.isEmpty(this.getFitnessLevel())) return result;
        // The case-insensitive match against the short codes returns the index, so "HIGH" gives 3.
        for (int i = 0; i < fitnessLevelShort.length; i++) {
            if (fitnessLevelStr.equalsIgnoreCase(fitnessLevelShort[i])) {
                return i;
            }
        }

        // fall back to level name prefixes
        if (fitnessLevelStr.startsWith("beg")) {
            result = 0;
        } else if (fitnessLevelStr.startsWith("int")) {
            result = 2;
        } else if (fitnessLevelStr.startsWith("adv")) {
            result = 4;
        }
        // The prefix checks are case-sensitive, and text that matches neither a code nor a prefix
        // gives 0; for example, "intermediate" gives 2 but "Intermediate" gives 0.
        return result;
    }

    public void setFitnessLevelInt(int fitnessLevel) {
        // Out-of-range indices are clamped with a warning: 7 stores "vhigh" and -1 stores "vlow".
        if (fitnessLevel >= fitnessLevelShort.length) {
            Log.w("Account", "Invalid fitnessLevel of " + fitnessLevel + " will be capped to the max possible level");
            this.setFitnessLevel(fitnessLevelShort[fitnessLevelShort.length - 1]);
            return;
        }

        if (fitnessLevel < 0) {
            Log.w("Account", "Invalid fitnessLevel of " + fitnessLevel + " will be set to the min possible level");
            this.setFitnessLevel(fitnessLevelShort[0]);
            return;
        }

        this.setFitnessLevel(Account.fitnessLevelShort[fitnessLevel]);

    }

    public int getRateMaxInt() {
        // Has no fallback, unlike getHeartRateMaxAsIntOrDefault: rateMax must hold whole-number
        // text.
        return Integer.parseInt(this.rateMax);
    }

    public void setRateMaxInt(int heartRate) {
        this.setRateMax(String.valueOf(heartRate));
    }
}
