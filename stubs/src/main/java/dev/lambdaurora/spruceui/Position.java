// Stand-in for SpruceUI's dev.lambdaurora.spruceui.Position: a widget's place on the screen (x, y).
package dev.lambdaurora.spruceui;

public final class Position {
    private int x;
    private int y;

    private Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static Position of(int x, int y) { return new Position(x, y); }

    public int getX() { return x; }

    public int getY() { return y; }

    public void move(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
