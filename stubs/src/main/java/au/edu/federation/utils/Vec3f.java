// Replacement for Caliko's au.edu.federation.utils.Vec3f (no registry serves Caliko): a mutable
// float 3-vector with the arithmetic the IK code calls. plus/minus/times/cross return new vectors;
// normalise() changes this vector and returns it.
package au.edu.federation.utils;

public class Vec3f {
    public float x;
    public float y;
    public float z;

    public Vec3f() {
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3f(Vec3f source) {
        this(source.x, source.y, source.z);
    }

    public Vec3f plus(Vec3f other) {
        return new Vec3f(x + other.x, y + other.y, z + other.z);
    }

    public Vec3f minus(Vec3f other) {
        return new Vec3f(x - other.x, y - other.y, z - other.z);
    }

    public Vec3f times(float scale) {
        return new Vec3f(x * scale, y * scale, z * scale);
    }

    public float dot(Vec3f other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3f cross(Vec3f other) {
        return new Vec3f(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vec3f normalise() {
        float len = length();
        if (len > 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }

    public Vec3f normalised() {
        return new Vec3f(this).normalise();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
