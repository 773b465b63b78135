/*
 * Stores, in the workout_sent table, a record of a workout sent to a friend: the friend's id, the
 * workout name and the send date as text.
 */
package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "workout_sent")
public class WorkoutSentHistory {

    private String workoutSentName;
    private String workoutSentDate;
    /**
     * Only this field carries an explicit column name, FRIEND_ID.
     */
    @Column(name = "FRIEND_ID" )
    private String friendId;

    /**
     * Leaves every field null. The three-argument constructor below fills each one.
     */
    public WorkoutSentHistory(){}

    public String getWorkoutSentName() {
        return workoutSentName;
    }

    public void setWorkoutSentName(String workoutSentName) {
        this.workoutSentName = workoutSentName;
    }

    public String getWorkoutSentDate() {
        return workoutSentDate;
    }

    public void setWorkoutSentDate(String workoutSentDate) {
        this.workoutSentDate = workoutSentDate;
    }

    public WorkoutSentHistory(String friendId, String workoutSentName, String workoutSentDate){
        this.friendId = friendId;
        this.workoutSentName = workoutSentName;
        this.workoutSentDate = workoutSentDate;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

}
