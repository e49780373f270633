package com.jalvora.id_270760132013458521.application.util;

/**
 * A screen's width (x) and height (y) in pixels.
 */
public class ScreenSize {

    private final int x;
    private final int y;

    public ScreenSize(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
