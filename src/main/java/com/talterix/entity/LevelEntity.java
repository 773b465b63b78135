/*
 * Holds the time a workout spends at one of the five levels. WorkOutEntity.generateLevelEntities
 * builds these objects, sets duration in seconds, and sets percent relative to the longest level;
 * id carries the workout id.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "level")
public class LevelEntity {
    @Column(name = "WORKOUT_ID")
    public String id;
    public float percent; // value is between 0 - 1
    public int levelNo;    // values from 1 - 5
    public int duration;

    public int getDuration() {
        return duration;
    }

    public String getTimeMinutes() {
        // Formats the duration in seconds as mm:ss, so 90 gives "01:30".
        return WorkOutEntity.getTimeMinutes(duration);
    }

    public LevelEntity clone() {
        LevelEntity object = new LevelEntity();
        object.id = id;
        object.duration = duration;
        object.percent = percent;
        object.levelNo = levelNo;
        return object;
    }

}
