/*
 * Holds one ring's colors, sizes and fractions; zero strokeWidth or openSpace gets defaults when
 * drawn, and progress is the animated share of complete.
 */
package com.talterix.ui.widgets.circularview;

public class CycleItem {

    public int 	color;
    public int 	backGroundcolor;
    public float strokeWidth;
    public float openSpace;
    public float complete;
    public float progress;
    public float cornerRadius;

    public CycleItem(int color,
            int backGroundcolor,
            float strokeWidth,
            float openSpace,
            float complete) {

        this.color           = color;
        this.backGroundcolor = backGroundcolor;
        this.strokeWidth     = strokeWidth;
        this.openSpace       = openSpace;
        this.complete        = complete;
    }
}
