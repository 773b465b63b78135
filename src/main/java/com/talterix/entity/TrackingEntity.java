/*
 * Records an action on an object in a tracking row. WorkOutEntity.generateTrackingEntity fills it
 * for workouts and stamps updateAt as GMT "yyyy-MM-dd HH:mm:ss" text. objectId is unique, so each
 * object has at most one stored row.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "tracking")
public class TrackingEntity {
    public static final int OBJECT_TYPE_WORKOUT = 1;
    public static final int OBJECT_TYPE_FRIEND = 2;
    public int objectType;  // workout, friend
    @Column(name = "OBJECT_ID", notNull = true, unique = true)
    public String objectId;
    public int actionType;  // save, delete
    public final static int ACTION_TYPE_DELETE_WORKOUT = 1;
    public final static int ACTION_TYPE_SAVE_WORKOUT = 2;
    public String userEmail;
    public String updateAt; // datetime string

}
