/*
 * Describes one timed step of a workout section: rpm, resistance, position, time in seconds and an
 * ftw value. The static getLevelByFTW maps that ftw value to a level from 1 to 5. The instance
 * form also stores the result in levelNo, which WorkOutEntity.generateLevelEntities reads to total
 * time per level.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "segment")
public class SegmentEntity {

    @Column(name = "SEGMENT_ID", notNull = true, unique = true)
    public String id;

    public int rpm;
    public String resistance = "";
    public String position = "";
    public int time;
    public int ftw;
    public String workoutId;
    public String sectionId;
    public int levelNo;    // values from 1 - 5 , 0 : none

    /**
     * Stores the derived level in levelNo as well as returning it; since
     * WorkOutEntity.generateLevelEntities reads levelNo, this must run first or the segment counts
     * toward no level.
     */
    public int getLevelByFTW() {
        levelNo = getLevelByFTW(ftw);
        return levelNo;
    }

    public static int getLevelByFTW(int ftw) {
        // The ranges cover every int, so the result is always 1 to 5: 55 gives 1, 80 gives 3, 106
        // gives 5.
        if (ftw <= 55) {
            return 1;
        } else if (ftw >= 56 && ftw <= 75) {
            return 2;
        } else if (ftw >= 76 && ftw <= 90) {
            return 3;
        } else if (ftw >= 91 && ftw <= 105) {
            return 4;
        } else if (ftw >= 106) {
            return 5;
        }
        return 0;
    }

    /**
     * Copies every field, including the derived levelNo, into a new object.
     */
    public SegmentEntity clone() {
        SegmentEntity object = new SegmentEntity();
        object.id = id;
        object.sectionId = sectionId;
        object.workoutId = workoutId;
        object.position = position;
        object.time = time;
        object.rpm = rpm;
        object.resistance = resistance;
        object.ftw = ftw;
        object.levelNo = levelNo;
        return object;
    }

    /**
     * Compares content only: position and resistance ignoring case, time, rpm and ftw exactly; ids
     * and levelNo are not compared.
     */
    public boolean equalValue(SegmentEntity object) {
        if (!this.position.equalsIgnoreCase(object.position)) return false;
        if (this.time != object.time) return false;
        if (this.rpm != object.rpm) return false;
        if (!this.resistance.equalsIgnoreCase(object.resistance)) return false;
        if (this.ftw != object.ftw) return false;
        return true;
    }
}
