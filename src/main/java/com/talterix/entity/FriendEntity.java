package com.talterix.entity;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.List;

/**
 * A friend from the server (id is the server's friend id, column FRIEND_ID) with the workouts sent
 * to them, which are stored apart in workout_sent.
 */
@Table(name = "friend")
public class FriendEntity implements Serializable {
    @Column(name = "FRIEND_ID")
    private String id;
    private String name;
    private String email;
    private String country;
    /**
     * Kept out of the table, so it is null after loading until it is set.
     */
    @Ignore
    private List<WorkoutSentHistory> listWorkoutSentHistory;
    /** Picked in the assign-workout list. */
    @Ignore
    public boolean checked;

    /**
     * The ORM builds rows through this no-argument constructor.
     */
    public FriendEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<WorkoutSentHistory> getListWorkoutSentHistory() {
        return listWorkoutSentHistory;
    }

    public void setListWorkoutSentHistory(List<WorkoutSentHistory> listWorkoutSentHistory) {
        this.listWorkoutSentHistory = listWorkoutSentHistory;
    }
}
