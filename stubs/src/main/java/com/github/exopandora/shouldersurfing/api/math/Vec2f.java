// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.math.Vec2f: a pair of floats (x, y).
package com.github.exopandora.shouldersurfing.api.math;

public record Vec2f(float x, float y) {
    public static final Vec2f ZERO = new Vec2f(0.0F, 0.0F);
}
