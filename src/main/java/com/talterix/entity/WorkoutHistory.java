/*
 * Holds one recorded workout's results, stored as a row of the workout_history table and mapped to
 * JSON by Gson for the fields marked @Expose. Most members are plain getters and setters for
 * per-zone distances, calories, seconds and percentages, plus power, cadence, heart-rate and speed
 * figures. The unique workoutHistoryId joins the name and a date string with an underscore.
 * setWorkoutHistoryId, getWorkoutId and getCreatedAt read parts of it back by splitting at the
 * first underscore. Instances sort newest first by the date parsed from that id.
 */
package com.talterix.entity;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The table name comes from this annotation, while the key column name comes from KEY_ID below.
 */
@Table(name = "workout_history")
public class WorkoutHistory implements Comparable {
    /**
     * One shared instance with the pattern yyyy-MM-dd HH:mm:ss. The date part of the id is written
     * with it and getCreatedAt parses with it. If the pattern changes, stored ids stop parsing and
     * their creation time falls back to the current time.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final static String TAG = "workout history";
    /**
     * Used as the database column name of workoutHistoryId, which is unique and may not be null.
     */
    public final static String KEY_ID = "WORKOUT_HISTORY_ID";

    @Expose
    Float intensityFactor;

    @Expose
    Integer caloriesInWhite;
    @Expose
    Integer caloriesInBlue;
    @Expose
    Integer caloriesInGreen;
    @Expose
    Integer caloriesInYellow;
    @Expose
    Integer caloriesInRed;

    @Expose
    Integer percentInWhite, percentInBlue, percentInGreen, percentInYellow, percentInRed;

    @Expose
    Integer powerAverage;

    @Expose
    Float powerAvgPerBPM;

    @Expose
    Float powerAvgPerKg;

    @Expose
    Integer powerMax;
    @Expose
    Integer rpmAvg;

    @Expose
    Integer rpmMax;
    @Expose
    Integer secondsInWhite, secondsInBlue, secondsInGreen, secondsInYellow, secondsInRed;

    @Expose
    Float trainingStressScore;

    /**
     * Written and read under the JSON key userWeight rather than the field name.
     */
    @Expose
    @SerializedName("userWeight")
    Float userKilograms;

    @Expose
    String kmPerLap;

    @Expose
    String secondsPerLap;

    @Expose
    String trainingMode;

    /**
     * Holds text in dateFormat's pattern when set from a Date. setWorkoutHistoryId instead fills
     * it with the id's date part, with underscores turned into hyphens.
     */
    @Expose
    private String date;

    @Expose
    String workoutId;

    @Expose
    private Integer stopAtSegment;
    @Expose
    private Integer displayedTime;
    @Expose
    private Integer effortPoints;

    /**
     * The distance, speed and heart-rate fields below use JSON keys that differ from their Java
     * names, so renaming a field does not change the JSON format.
     */
    @Expose
    @SerializedName("distanceInBlue")
    Float kmInBlue;
    @Expose
    @SerializedName("distanceInGreen")
    Float kmInGreen;
    @Expose
    @SerializedName("distanceInYellow")
    Float kmInYellow;
    @Expose
    @SerializedName("distanceInRed")
    Float kmInRed;
    @Expose
    @SerializedName("distanceInWhite")
    Float kmInWhite;
    @Expose
    @SerializedName("speedAvg")
    Float kmhAvg;
    @Expose
    @SerializedName("speedMax")
    Float kmhMax;
    @Expose
    @SerializedName("heartRateAvg")
    Integer bpmAvg;
    @Expose
    @SerializedName("heartRateMax")
    Integer bpmMax;
    @Expose
    @SerializedName("powerAvgPerHeartRateAvg")
    private Integer powerAvgPerHeartRateAvg;
    @Expose
    @SerializedName("distance")
    Float kilometers;

    @Expose
    @SerializedName("calories")
    Integer calories;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    Integer powerPercentageAvgLeft;
    @Expose
    Integer powerPercentageAvgRight;
    /**
     * Starts as an empty string, so getGenre returns null only after setGenre(null).
     */
    @Expose
    String genre = "";
    @Expose
    String albumPath;
    /**
     * Neither a column nor exposed to JSON, so the list exists only on the instance it was set on
     * and is absent after a reload.
     */
    @Ignore
    List<String> listFilesPath;

    /**
     * The key is the name, an underscore and the date text. Every split-based method below assumes
     * it is non-null and contains at least one underscore.
     */
    @Column(name = KEY_ID, unique = true, notNull = true)
    String workoutHistoryId;

    /**
     * Must be unique when present, but the column allows null.
     */
    @Expose
    @Column(name = "UUID", unique = true, notNull = false)
    String uuid;
    @Column(name = "SYNC")
    Integer sync;

    public WorkoutHistory() {
    }


    public String getWorkoutHistoryId() {
        return workoutHistoryId;
    }

    private static String MakeWorkoutHistoryId(String trainingTitle, Date trainingDate) {
        return MakeWorkoutHistoryId(trainingTitle, dateFormat.format(trainingDate));
    }

    /**
     * For example, the title "Hill" and the date text "D" give "Hill_D". The readers split at the
     * first underscore, so the title is read back whole only when it contains no underscore.
     */
    private static String MakeWorkoutHistoryId(String trainingTitle, String trainingDate) {
        return trainingTitle + "_" + trainingDate;
    }

    /**
     * Builds workoutHistoryId from name and date when it is missing or empty.
     */
    public void fixBadWorkoutHistoryId() {
        if (workoutHistoryId == null || workoutHistoryId.isEmpty()) {
            // String concatenation turns a null name or date into the literal text null inside the
            // id.
            workoutHistoryId = MakeWorkoutHistoryId(getName(), getDate());
        }
    }

    public String getWorkoutHistoryTitle() {
        // A limit of 2 splits only at the first underscore, so "Hill_A_B" gives "Hill" and "A_B".
        // A null id throws NullPointerException.
        String[] split = workoutHistoryId.split("_", 2);

        return split[0];
    }

    public String getDateString() {
        String[] split = workoutHistoryId.split("_", 2);
        // Takes the text after the first underscore and turns any further underscores into
        // hyphens, so "Hill_A_B" yields "A-B". An id without an underscore has no split[1] and
        // throws ArrayIndexOutOfBoundsException.
        return split[1].replace("_", "-");
    }

    public Date getCreatedAt() {
        try {
            // On a ParseException the error is logged and the current time is returned. An
            // unparsable id therefore counts as the newest record in compareTo.
            return dateFormat.parse(getDateString());
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date from workoutHistoryId", e);
        }
        return new Date();
    }

    public void setWorkoutHistoryId(String trainingHistoryId) {
        // The field is assigned first because the two calls below derive the date and name from
        // it. The stored date takes the hyphenated form produced by getDateString.
        this.workoutHistoryId = trainingHistoryId;
        setDate(this.getDateString());
        setName(this.getWorkoutHistoryTitle());
    }

    public String getWorkoutId() {
        // When workoutId is null or empty, it is filled with the title part of the id and kept, so
        // later calls skip the split.
        if (workoutId == null || workoutId.isEmpty()) {
            String[] idsplit = workoutHistoryId.split("_", 2);
            this.workoutId = idsplit[0];
        }
        return workoutId;
    }

    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    public String getAlbumPath() {
        return albumPath;

    }

    public void setAlbumPath(String albumPath) {
        this.albumPath = albumPath;
    }

    public void setCalories(Integer calories) {
        this.calories = calories;
    }

    public Integer getCalories() {
        return this.calories;
    }

    public List<String> getListFilesPath() {
        return listFilesPath;
    }

    public void setListFilesPath(List<String> listFilesPath) {
        this.listFilesPath = listFilesPath;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Float getKilometers() {
        return kilometers;
    }

    public void setKilometers(Float kilometers) {
        this.kilometers = kilometers;
    }

    public Float getKmInWhite() {
        return kmInWhite;
    }

    public void setKmInWhite(Float kmInWhite) {
        this.kmInWhite = kmInWhite;
    }

    public Float getKmInBlue() {
        return kmInBlue;
    }

    public void setKmInBlue(Float kmInBlue) {
        this.kmInBlue = kmInBlue;
    }

    public Float getKmInGreen() {
        return kmInGreen;
    }

    public void setKmInGreen(Float kmInGreen) {
        this.kmInGreen = kmInGreen;
    }

    public Float getKmInYellow() {
        return kmInYellow;
    }

    public void setKmInYellow(Float kmInYellow) {
        this.kmInYellow = kmInYellow;
    }

    public Float getKmInRed() {
        return kmInRed;
    }

    public void setKmInRed(Float kmInRed) {
        this.kmInRed = kmInRed;
    }

    public Integer getCaloriesInWhite() {
        return caloriesInWhite;
    }

    public void setCaloriesInWhite(Integer caloriesInWhite) {
        this.caloriesInWhite = caloriesInWhite;
    }

    public Integer getCaloriesInBlue() {
        return caloriesInBlue;
    }

    public void setCaloriesInBlue(Integer caloriesInBlue) {
        this.caloriesInBlue = caloriesInBlue;
    }

    public Integer getCaloriesInGreen() {
        return caloriesInGreen;
    }

    public void setCaloriesInGreen(Integer caloriesInGreen) {
        this.caloriesInGreen = caloriesInGreen;
    }

    public Integer getCaloriesInYellow() {
        return caloriesInYellow;
    }

    public void setCaloriesInYellow(Integer caloriesInYellow) {
        this.caloriesInYellow = caloriesInYellow;
    }

    public Integer getCaloriesInRed() {
        return caloriesInRed;
    }

    public void setCaloriesInRed(Integer caloriesInRed) {
        this.caloriesInRed = caloriesInRed;
    }

    public Integer getBpmAvg() {
        return bpmAvg;
    }

    public void setBpmAvg(Integer bpmAvg) {
        this.bpmAvg = bpmAvg;
    }

    public Integer getBpmMax() {
        return bpmMax;
    }

    public void setBpmMax(Integer bpmMax) {
        this.bpmMax = bpmMax;
    }

    public Float getIntensityFactor() {
        return intensityFactor;
    }

    public void setIntensityFactor(Float intensityFactor) {
        this.intensityFactor = intensityFactor;
    }

    public Integer getPercentInWhite() {
        return percentInWhite;
    }

    public void setPercentInWhite(Integer percentInWhite) {
        this.percentInWhite = percentInWhite;
    }

    public Integer getPercentInBlue() {
        return percentInBlue;
    }

    public void setPercentInBlue(Integer percentInBlue) {
        this.percentInBlue = percentInBlue;
    }

    public Integer getPercentInGreen() {
        return percentInGreen;
    }

    public void setPercentInGreen(Integer percentInGreen) {
        this.percentInGreen = percentInGreen;
    }

    public Integer getPercentInYellow() {
        return percentInYellow;
    }

    public void setPercentInYellow(Integer percentInYellow) {
        this.percentInYellow = percentInYellow;
    }

    public Integer getPercentInRed() {
        return percentInRed;
    }

    public void setPercentInRed(Integer percentInRed) {
        this.percentInRed = percentInRed;
    }

    public Integer getPowerAverage() {
        return powerAverage;
    }

    public void setPowerAverage(Integer powerAverage) {
        this.powerAverage = powerAverage;
    }

    public Float getPowerAvgPerBPM() {
        return powerAvgPerBPM;
    }

    public void setPowerAvgPerBPM(Float powerAvgPerBPM) {
        this.powerAvgPerBPM = powerAvgPerBPM;
    }

    public Float getPowerAvgPerKg() {
        return powerAvgPerKg;
    }

    public void setPowerAvgPerKg(Float powerAvgPerKg) {
        this.powerAvgPerKg = powerAvgPerKg;
    }

    public Integer getPowerMax() {
        return powerMax;
    }

    public void setPowerMax(Integer powerMax) {
        this.powerMax = powerMax;
    }

    public Integer getRpmAvg() {
        return rpmAvg;
    }

    public void setRpmAvg(Integer rpmAvg) {
        this.rpmAvg = rpmAvg;
    }

    public Integer getRpmMax() {
        return rpmMax;
    }

    public void setRpmMax(Integer rpmMax) {
        this.rpmMax = rpmMax;
    }

    public Integer getSecondsInWhite() {
        return secondsInWhite;
    }

    public void setSecondsInWhite(Integer secondsInWhite) {
        this.secondsInWhite = secondsInWhite;
    }

    public Integer getSecondsInBlue() {
        return secondsInBlue;
    }

    public void setSecondsInBlue(Integer secondsInBlue) {
        this.secondsInBlue = secondsInBlue;
    }

    public Integer getSecondsInGreen() {
        return secondsInGreen;
    }

    public void setSecondsInGreen(Integer secondsInGreen) {
        this.secondsInGreen = secondsInGreen;
    }

    public Integer getSecondsInYellow() {
        return secondsInYellow;
    }

    public void setSecondsInYellow(Integer secondsInYellow) {
        this.secondsInYellow = secondsInYellow;
    }

    public Integer getSecondsInRed() {
        return secondsInRed;
    }

    public void setSecondsInRed(Integer secondsInRed) {
        this.secondsInRed = secondsInRed;
    }

    public Float getKmhAvg() {
        return kmhAvg;
    }

    public void setKmhAvg(Float kmhAvg) {
        this.kmhAvg = kmhAvg;
    }

    public Float getKmhMax() {
        return kmhMax;
    }

    public void setKmhMax(Float kmhMax) {
        this.kmhMax = kmhMax;
    }

    public Float getTrainingStressScore() {
        return trainingStressScore;
    }

    public void setTrainingStressScore(Float trainingStressScore) {
        this.trainingStressScore = trainingStressScore;
    }

    public Float getUserKilograms() {
        return userKilograms;
    }

    public void setUserKilograms(Float userKilograms) {
        this.userKilograms = userKilograms;
    }

    public String getKmPerLap() {
        return kmPerLap;
    }

    public void setKmPerLap(String kmPerLap) {
        this.kmPerLap = kmPerLap;
    }

    public String getSecondsPerLap() {
        return secondsPerLap;
    }

    public void setSecondsPerLap(String secondsPerLap) {
        this.secondsPerLap = secondsPerLap;
    }

    public String getTrainingMode() {
        return trainingMode;
    }

    public void setTrainingMode(String trainingMode) {
        this.trainingMode = trainingMode;
    }

    public String getGenre() {
        return genre;
    }

    public Integer getPowerPercentageAvgLeft() {
        return powerPercentageAvgLeft;
    }

    public void setPowerPercentageAvgLeft(Integer powerPercentageAvgLeft) {
        this.powerPercentageAvgLeft = powerPercentageAvgLeft;
    }

    public Integer getPowerPercentageAvgRight() {
        return powerPercentageAvgRight;
    }

    public Integer getSync() {
        return sync;
    }

    public void setSync(Integer sync) {
        this.sync = sync;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDate(Date date) {
        // Formats with the shared dateFormat, so an id that fixBadWorkoutHistoryId later builds
        // from this date stays parsable by getCreatedAt.
        this.date = dateFormat.format(date);
    }

    public void setPowerPercentageAvgRight(Integer powerPercentageAvgRight) {
        this.powerPercentageAvgRight = powerPercentageAvgRight;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public int compareTo(Object another) {
        // Compares the other record's time to this one's, reversing natural order so a sort puts
        // the newest first. Both times are parsed again on every call, and an argument that is not
        // a WorkoutHistory throws ClassCastException.
        return ((WorkoutHistory) another).getCreatedAt().compareTo(getCreatedAt());
    }
}
