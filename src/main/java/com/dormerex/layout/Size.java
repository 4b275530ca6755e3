/*
 * Mutable pair of double width and height, used for fitted sizes.
 */
package com.dormerex.layout;

public class Size {
    public double width, height;

    public Size(double w, double h) {
        this.width=w;
        this.height=h;
    }
}
