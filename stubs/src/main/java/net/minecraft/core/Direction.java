// Stand-in for Minecraft's net.minecraft.core.Direction: the six block face directions and their axes.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, new Vec3i(0, -1, 0)),
    UP("up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH("north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH("south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST("west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST("east", Axis.X, new Vec3i(1, 0, 0));

    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(String name, Axis axis, Vec3i normal) {
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    public Vec3i getNormal() { return normal; }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Axis getAxis() { return axis; }

    public String getName() { return name; }

    @Override
    public String getSerializedName() { return name; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            // UP and DOWN come back unchanged here, while Minecraft's throws IllegalStateException
            // for them.
            default -> this;
        };
    }

    /**
     * UP gives DOWN and DOWN gives UP here, while Minecraft's throws IllegalStateException for
     * both.
     */
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (i) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** The direction whose normal lies closest to (x, y, z); NORTH for a zero vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public boolean isVertical() { return this == Y; }

        public boolean isHorizontal() { return this != Y; }

        public String getName() { return name; }

        @Override
        public String getSerializedName() { return name; }
    }
}
