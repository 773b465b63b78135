package com.talterix.entity;

import com.orm.dsl.Table;

/**
 * A workout genre from master.json: its id (column GENREID), texts, image paths and whether it is
 * hidden (1) until one of its hidden workouts is bought.
 */
@Table(name = "genre")
public class ItemGenre {
    private String genreid;
    private String title;
    private String subtitle;
    private String icon;
    private String background;
    /**
     * 1 means hidden, as the class comment says.
     */
    private int hidden;

    /**
     * The ORM builds rows through this no-argument constructor.
     */
    public ItemGenre() {
    }

    public String getGenreid() {
        return genreid;
    }

    public void setGenreid(String genreid) {
        this.genreid = genreid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }
}
