/*
 * Holds a workout with its ordered sections, each holding segments, and the per-level summary
 * derived from them. caculateTotalTime sums segment seconds into duration, and
 * getTotalDurationMinutes caches that total as mm:ss, so the sum must come first.
 * generateLevelEntities needs each segment's levelNo set beforehand. clone and equalValue recurse
 * into sections and segments. Static helpers format seconds and GMT timestamps and map levels or
 * ftw values to colour resources.
 */
package com.talterix.entity;

import android.content.Context;

import com.talterix.R;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@Table(name = "workout")
public class WorkOutEntity {

    /**
     * generateLevelEntities copies this id into each LevelEntity.id, and generateTrackingEntity
     * copies it into objectId.
     */
    @Column(name = "WORKOUT_ID", notNull = true, unique = true)
    public String workoutId;

    public int orderNo;

    @Ignore
    public String titleTemp = ""; // temporary title, separate from the real title
    public String title = "";
    public String description = "";
    public String genre = "";
    public String price;

    public String userId;   // ID of user owner

    public String userEmail;
    public String updateAt; // update date

    /**
     * Holds one of the TYPE_* constants, and downloadState holds one of the STATE_* constants; new
     * objects start as TYPE_REGULAR and STATE_FREE.
     */
    public int type = TYPE_REGULAR;    // regular, my class, assign
    public int downloadState = STATE_FREE;

    @Ignore
    public ArrayList<SectionEntity> sections = new ArrayList<>();
    @Ignore
    public ArrayList<LevelEntity> levels = new ArrayList<>(); //levels profile

    /**
     * Seconds, as getTimeMinutes reads them; caculateTotalTime rewrites this field.
     */
    public int duration;    // total time
    @Ignore
    public String totalDurationMinutes;

    public boolean hasEmbeddedMusic;
    public boolean hasVoiceOver;
    public String assignedMemberName;

    public static final int STATE_FREE = 0;
    public static final int STATE_PAYMENT = 1;
    public static final int STATE_READLY_TO_DOWNLOAD = 2;
    public static final int STATE_DOWNLOADING = 3;
    public static final int STATE_DOWNLOADED = 4;

    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_MY_CLASS = 1;
    public static final int TYPE_ASSIGN = 2;

    public int hidden;
    public int purchased;

    public int caculateTotalTime() {
        // Resetting first makes repeated calls give the current sum instead of adding to the
        // previous one.
        duration = 0;
        for (SectionEntity section : sections) {
            for (SegmentEntity segment : section.segments) {
                duration += segment.time;
            }
        }
        return duration;
    }


    /**
     * Builds five buckets for levels 1 to 5, each keyed by workoutId and starting at 0 seconds.
     */
    public void generateLevelEntities() {
        ArrayList<LevelEntity> levels = new ArrayList<>();
        LevelEntity level0 = new LevelEntity();
        level0.id = workoutId;
        level0.levelNo = 1;
        LevelEntity level1 = new LevelEntity();
        level1.id = workoutId;
        level1.levelNo = 2;
        LevelEntity level2 = new LevelEntity();
        level2.id = workoutId;
        level2.levelNo = 3;
        LevelEntity level3 = new LevelEntity();
        level3.id = workoutId;
        level3.levelNo = 4;
        LevelEntity level4 = new LevelEntity();
        level4.id = workoutId;
        level4.levelNo = 5;
        levels.add(level0);
        levels.add(level1);
        levels.add(level2);
        levels.add(level3);
        levels.add(level4);
        // Each segment's time goes to the bucket matching its levelNo; a levelNo outside 1 to 5,
        // such as 0 for none, is counted nowhere.
        for (SectionEntity section : sections) {
            for (SegmentEntity segment : section.segments) {
                switch (segment.levelNo) {
                    case 1:
                        level0.duration += segment.time;
                        break;
                    case 2:
                        level1.duration += segment.time;
                        break;
                    case 3:
                        level2.duration += segment.time;
                        break;
                    case 4:
                        level3.duration += segment.time;
                        break;
                    case 5:
                        level4.duration += segment.time;
                        break;
                }
            }
        }
        // Each percent is the bucket's share of the largest bucket: 60 s at level 2 and 120 s at
        // level 4 give 0.5 and 1.0, and 0 for the rest.
        float maxLevel = 0;
        for (LevelEntity level : levels) {
            if (level.duration > maxLevel) {
                maxLevel = level.duration;
            }
        }
        for (LevelEntity level : levels) {
            level.percent = level.duration / maxLevel ;
        }
        // The previous list is replaced, not merged.
        this.levels = levels;
    }

    public String getTotalDurationMinutes() {
        // Computed once from duration; later changes to duration show only after
        // totalDurationMinutes is set back to null.
        if(totalDurationMinutes == null) {
            totalDurationMinutes = getTimeMinutes(duration);
        }
        return totalDurationMinutes;
    }

    /**
     * Sections and levels are deep-copied through their own clone methods; totalDurationMinutes is
     * not copied, so the copy recomputes it from duration.
     */
    public WorkOutEntity clone() {
        WorkOutEntity object = new WorkOutEntity();
        object.workoutId = workoutId;
        object.title = title;
        object.titleTemp = titleTemp;
        object.description = description;
        object.genre = genre;
        object.duration = duration;
        object.price = price;
        object.type = type;
        object.downloadState = downloadState;
        object.orderNo = orderNo;
        object.userId = userId;
        object.userEmail = userEmail;
        object.updateAt = updateAt;
        object.hasEmbeddedMusic = hasEmbeddedMusic;
        object.hasVoiceOver = hasVoiceOver;
        object.assignedMemberName = assignedMemberName;
        object.hidden = hidden;
        object.purchased = purchased;
        for (SectionEntity section : sections) {
            object.sections.add(section.clone());
        }
        for (LevelEntity level : levels) {
            object.levels.add(level.clone());
        }
        return object;
    }

    /**
     * Compares only title and description (ignoring case) and the sections in order; ids, genre,
     * price, type, state and levels are not compared.
     */
    public boolean equalValue(WorkOutEntity object) {
        if (!this.title.equalsIgnoreCase(object.title)) return false;
        if (!this.description.equalsIgnoreCase(object.description)) return false;
        if (this.sections.size() != object.sections.size()) return false;
        for (int i = 0; i < sections.size(); i++) {
            if (!this.sections.get(i).equalValue(object.sections.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Stamps the current time as GMT text; actionType is passed through as given, such as one of
     * TrackingEntity's ACTION_TYPE_* values.
     */
    public TrackingEntity generateTrackingEntity(int actionType) {
        TrackingEntity newTracking = new TrackingEntity();
        newTracking.objectType = TrackingEntity.OBJECT_TYPE_WORKOUT;
        newTracking.objectId = this.workoutId;
        newTracking.actionType = actionType;
        newTracking.userEmail = this.userEmail;
        newTracking.updateAt = formatTimeToString(System.currentTimeMillis());
        return newTracking;
    }

    public static String getTimeMinutes(int second) {
        return getTimeMinutes(second, ":");
    }

    public static String getTimeMinutes(int second, String connect) {
        // Splits seconds into minutes and remainder: 125 gives 2 and 5, printed as "02:05"; %02d
        // only pads, so 6000 gives "100:00".
        int minute = second / 60;
        int sec = second - minute * 60;
        return getTimeMinutes(minute, sec, connect);
    }

    public static String getTimeMinutes(int minute, int sec, String connect) {
        return String.format("%02d", minute) + connect + String.format("%02d", sec);
    }


    /**
     * Parses in GMT, the zone that formatTimeToString writes. Returns 0 when the text cannot be
     * parsed.
     */
    public static long formatTimeToLong(String time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        try {
            simpleDateFormat.parse(time);
            return simpleDateFormat.getCalendar().getTimeInMillis();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Writes 24-hour GMT text without milliseconds, so for non-negative input formatTimeToLong
     * gives back the time cut to the whole second.
     */
    public static String formatTimeToString(long time) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return simpleDateFormat.format(date);
    }

    /**
     * Calls getColor with the resource id for levelNo. Level 0 (none) gets the colour of 0 %FTW;
     * values outside 0–5 map to resource id 0.
     */
    public static int getLevelColor(Context context, int levelNo) {
        int color = context.getResources().getColor(getLevelColorResId(levelNo));
        return color;
    }

    public static int getFtwColor(Context context, int ftw) {
        // The ftw value maps to levels 1 to 5 through SegmentEntity.getLevelByFTW, so the level-0
        // colour never comes from this path.
        int color = getLevelColor(context, SegmentEntity.getLevelByFTW(ftw));
        return color;
    }

    public static int getLevelColorResId(int levelNo) {
        // Levels 0 to 5 map to their colour resources; any other value returns 0.
        int result = 0;
        switch (levelNo) {
            case 0:
                result = R.color.preview_routine_ftw_0;
                break;
            case 1:
                result = R.color.rpm_level_1;
                break;
            case 2:
                result = R.color.rpm_level_2;
                break;
            case 3:
                result = R.color.rpm_level_3;
                break;
            case 4:
                result = R.color.rpm_level_4;
                break;
            case 5:
                result = R.color.rpm_level_5;
                break;
        }
        return result;
    }

    public static int getLevelBackgroundColorResId(int levelNo) {
        // Starts with level 1's background, so 0 and any value outside 1 to 5 also get it.
        int result = R.color.rpm_chil_level_1;
        switch (levelNo) {
            case 1:
                result = R.color.rpm_chil_level_1;
                break;
            case 2:
                result = R.color.rpm_chil_level_2;
                break;
            case 3:
                result = R.color.rpm_chil_level_3;
                break;
            case 4:
                result = R.color.rpm_chil_level_4;
                break;
            case 5:
                result = R.color.rpm_chil_level_5;
                break;
        }
        return result;
    }
}
