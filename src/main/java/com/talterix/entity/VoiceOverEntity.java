/*
 * Maps a unique, not-null voice-over id to the workout it belongs to.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "voice_over")
public class VoiceOverEntity {
    @Column(name = "VOICE_OVER_ID", unique = true, notNull = true)
    public String id;
    @Column(name = "WORKOUT_ID")
    public String workoutId;
}
