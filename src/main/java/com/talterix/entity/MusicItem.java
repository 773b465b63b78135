/*
 * Links a workout, through its WORKOUT_ID column, to one chosen music source given by a type, a
 * numeric id, a name and an album-or-playlist value. WORKOUT_ID is unique, so the table holds at
 * most one music choice per workout. The constructors fill progressively more fields; any field
 * they skip keeps its default (null workoutId, 0 musicColumId, 0 albumOrPlaylist). Getters and
 * setters let each field be read or changed after construction.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "workoutMusic")
public class MusicItem {
    public int typeId;
    /**
     * Must not be null and must be unique across rows; a second item for the same workout cannot
     * be stored next to the first.
     */
    @Column(notNull = true, unique = true, name = "WORKOUT_ID")
    public String workoutId;
    public long musicColumId = 0;
    public String musicName;
    public int albumOrPlaylist;

    /**
     * Leaves workoutId null, so setWorkoutId is needed before this item can go into the not-null
     * WORKOUT_ID column.
     */
    public MusicItem(int typeId, String musicName) {
        this.typeId = typeId;
        this.musicName = musicName;
    }

    public MusicItem(String workoutID, int musicType, String musicName) {
        this.workoutId = workoutID;
        this.typeId = musicType;
        this.musicName = musicName;
    }

    public MusicItem(String workoutID, int musicType, long musicID, String musicName) {
        this.workoutId = workoutID;
        this.typeId = musicType;
        this.musicColumId = musicID;
        this.musicName = musicName;
    }

    public MusicItem(String workoutID, int musicType, long musicColumID, String name, int albumOrPlaylist) {
        this.workoutId = workoutID;
        this.typeId = musicType;
        this.musicColumId = musicColumID;
        this.musicName = name;
        this.albumOrPlaylist = albumOrPlaylist;
    }

    /**
     * Builds an empty item whose fields are then filled through the setters.
     */
    public MusicItem() {
        super();
    }


    public int getTypeId() {
        return typeId;
    }


    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }


    public String getWorkoutId() {
        return workoutId;
    }


    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }


    public long getMusicColumId() {
        return musicColumId;
    }


    public void setMusicColumId(long musicColumId) {
        this.musicColumId = musicColumId;
    }


    public String getMusicName() {
        return musicName;
    }


    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }


    public int getAlbumOrPlaylist() {
        return albumOrPlaylist;
    }


    public void setAlbumOrPlaylist(int albumOrPlaylist) {
        this.albumOrPlaylist = albumOrPlaylist;
    }


}
