package com.client;

public final class Point {
    public int x;
    public int y;

    /**
     * The ID argument is not stored.
     */
    public Point(int x, int y, String ID) {
        this.x = x;
        this.y = y;
    }
}
