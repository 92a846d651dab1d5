package com.amulyakhare.textdrawable.util;

/**
 * Stand-in for the TextDrawable library's colour picker, which is not served here: the same key
 * always gets the same colour of a fixed palette.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff3949ab, 0xff1e88e5, 0xff00897b, 0xff43a047, 0xfff4511e});

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.floorMod(key.hashCode(), colors.length)];
    }
}
