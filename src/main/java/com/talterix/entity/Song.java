/*
 * Mutable holder for one playable track. Each field starts at 0 or null and changes only through
 * its setter, with no checks.
 */
package com.talterix.entity;

/**
 * A track to play: its MediaStore id, names, file path and duration in seconds.
 */
public class Song {
    /**
     * Kept as long to match MediaStore row ids.
     */
    private long id;
    private String title;
    private String artist;
    private String path;
    /**
     * Whole seconds; a length in milliseconds must be divided by 1000 first.
     */
    private int duration;

    public Song() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
