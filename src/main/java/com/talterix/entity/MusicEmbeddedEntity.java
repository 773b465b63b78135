/*
 * Describes one music track attached to a workout section, linked to it by workoutId and
 * sectionId. SectionEntity calls clone to copy it and equalValue to compare it.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "music_embedded")
public class MusicEmbeddedEntity {
    @Column(name = "MUSIC_EMBEDDED_ID", unique = true, notNull = true)
    public String id;
    @Column(name = "WORKOUT_ID")
    public String workoutId;
    @Column(name = "SECTION_ID")
    public String sectionId;

    public String url;
    public String artist;
    public String title;
    public int bpm;
    public String voId;
    public int duration;
    public String localPath;

    /**
     * Copies every field into a new object; the two objects can then be changed independently.
     */
    public MusicEmbeddedEntity clone() {
        MusicEmbeddedEntity object = new MusicEmbeddedEntity();
        object.id = id;
        object.workoutId = workoutId;
        object.sectionId = sectionId;
        object.title = title;
        object.url = url;
        object.artist = artist;
        object.bpm = bpm;
        object.voId = voId;
        object.duration = duration;
        object.localPath = localPath;
        return object;
    }

    /**
     * Compares only the title, ignoring case, so tracks with the same title but a different url,
     * bpm or localPath count as equal.
     */
    public boolean equalValue(MusicEmbeddedEntity object) {
        if (!this.title.equalsIgnoreCase(object.title)) return false;
        return true;
    }
}
