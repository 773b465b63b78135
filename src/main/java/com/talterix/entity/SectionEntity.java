/*
 * Groups the ordered segments of one workout section, together with its title, prefix and optional
 * embedded music. The segments and music are kept in memory only. WorkOutEntity relies on clone
 * for deep copies and on equalValue for content comparison, and both walk down into the segments
 * and the music.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.util.ArrayList;

@Table(name = "section")
public class SectionEntity {

    @Column(name = "SECTION_ID", notNull = true, unique = true)
    public String id;

    public String title = "";
    public String prefix = "";
    @Column(name = "WORKOUT_ID")
    public String workoutId;
    @Ignore
    public ArrayList<SegmentEntity> segments = new ArrayList<>();
    @Ignore
    public MusicEmbeddedEntity musicEmbedded;

    /**
     * Deep copy: the music and every segment are cloned, so changing the copy never touches this
     * section's children.
     */
    public SectionEntity clone() {
        SectionEntity object = new SectionEntity();
        object.id = id;
        object.workoutId = workoutId;
        object.title = title;
        object.prefix = prefix;
        if (musicEmbedded != null)
            object.musicEmbedded = musicEmbedded.clone();
        for (SegmentEntity segment : segments) {
            object.segments.add(segment.clone());
        }
        return object;
    }

    /**
     * Ids are not compared; title and prefix are compared ignoring case, and the music must either
     * be absent on both sides or have equal titles.
     */
    public boolean equalValue(SectionEntity object) {
        if (!this.title.equalsIgnoreCase(object.title)) return false;
        if (!this.prefix.equalsIgnoreCase(object.prefix)) return false;
        if (this.musicEmbedded != null && object.musicEmbedded != null) {
            if (!this.musicEmbedded.equalValue(object.musicEmbedded)) return false;
        } else {
            if (this.musicEmbedded != object.musicEmbedded) return false;
        }
        // Segments must match in count and pairwise in order, so the same segments in a different
        // order are not equal.
        if (this.segments.size() != object.segments.size()) return false;
        for (int i = 0; i < segments.size(); i++) {
            if (!this.segments.get(i).equalValue(object.segments.get(i)))
                return false;
        }
        return true;
    }
}
