// Replacement for Caliko's au.edu.federation.caliko.FabrikChain3D (no registry serves Caliko): a
// chain of connected bones solved toward a target with FABRIK (Forward And Backward Reaching
// Inverse Kinematics): a backward pass pins the effector on the target and walks to the base, a
// forward pass pins the base again and walks out, applying each bone's joint constraint, until the
// effector is within the solve distance, the change stalls, or the iterations run out. The best
// pose found is kept.
package au.edu.federation.caliko;

import au.edu.federation.utils.Vec3f;

import java.util.ArrayList;
import java.util.List;

public class FabrikChain3D {
    private final String name;
    private final List<FabrikBone3D> bones = new ArrayList<>();
    private Vec3f baseLocation = new Vec3f();
    private boolean fixedBaseMode = true;
    private int maxIterationAttempts = 20;
    private float solveDistanceThreshold = 1.0f;
    private float minIterationChange = 0.01f;

    public FabrikChain3D() {
        this("");
    }

    public FabrikChain3D(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void addBone(FabrikBone3D bone) {
        if (bones.isEmpty()) {
            baseLocation = new Vec3f(bone.getStartLocation());
        }
        bones.add(bone);
    }

    public FabrikBone3D getBone(int index) { return bones.get(index); }
    public int getNumBones() { return bones.size(); }

    public float getChainLength() {
        float total = 0f;
        for (FabrikBone3D bone : bones) total += bone.length();
        return total;
    }

    public Vec3f getBaseLocation() { return baseLocation; }
    public void setBaseLocation(Vec3f location) { baseLocation = new Vec3f(location); }

    public Vec3f getEffectorLocation() {
        return bones.isEmpty() ? new Vec3f(baseLocation) : bones.get(bones.size() - 1).getEndLocation();
    }

    public void setFixedBaseMode(boolean fixed) { fixedBaseMode = fixed; }
    public boolean getFixedBaseMode() { return fixedBaseMode; }
    public int getMaxIterationAttempts() { return maxIterationAttempts; }
    /**
     * Values below one are raised to one here, whereas Caliko throws an IllegalArgumentException
     * for them.
     */
    public void setMaxIterationAttempts(int attempts) { maxIterationAttempts = Math.max(1, attempts); }
    public float getSolveDistanceThreshold() { return solveDistanceThreshold; }
    /**
     * A negative threshold becomes zero here, whereas Caliko throws an IllegalArgumentException.
     */
    public void setSolveDistanceThreshold(float threshold) { solveDistanceThreshold = Math.max(0f, threshold); }
    public float getMinIterationChange() { return minIterationChange; }
    /**
     * A negative change becomes zero here, whereas Caliko throws an IllegalArgumentException.
     */
    public void setMinIterationChange(float change) { minIterationChange = Math.max(0f, change); }

    /** Solves the chain toward the target and returns the distance left between effector and target. */
    public float solveForTarget(Vec3f target) {
        // This stub solves on every call. Caliko instead returns its last solve distance without
        // solving when neither the target nor the base has moved since the previous call.
        int count = bones.size();
        if (count == 0) {
            return baseLocation.minus(target).length();
        }
        Vec3f[] bestStarts = new Vec3f[count];
        Vec3f[] bestEnds = new Vec3f[count];
        float best = Float.MAX_VALUE;
        float last = Float.MAX_VALUE;
        for (int iteration = 0; iteration < maxIterationAttempts; iteration++) {
            backwardPass(target);
            forwardPass();
            float distance = getEffectorLocation().minus(target).length();
            if (distance < best) {
                best = distance;
                for (int i = 0; i < count; i++) {
                    bestStarts[i] = bones.get(i).getStartLocation();
                    bestEnds[i] = bones.get(i).getEndLocation();
                }
            }
            if (distance <= solveDistanceThreshold || Math.abs(last - distance) < minIterationChange) {
                break;
            }
            last = distance;
        }
        for (int i = 0; i < count; i++) {
            bones.get(i).setStartLocation(bestStarts[i]);
            bones.get(i).setEndLocation(bestEnds[i]);
        }
        return best;
    }

    private void backwardPass(Vec3f target) {
        for (int i = bones.size() - 1; i >= 0; i--) {
            FabrikBone3D bone = bones.get(i);
            Vec3f end = i == bones.size() - 1 ? new Vec3f(target) : bones.get(i + 1).getStartLocation();
            Vec3f towardStart = direction(end, bone.getStartLocation(), bone.getDirectionUV().times(-1f));
            bone.setEndLocation(end);
            bone.setStartLocation(end.plus(towardStart.times(bone.length())));
        }
    }

    private void forwardPass() {
        for (int i = 0; i < bones.size(); i++) {
            FabrikBone3D bone = bones.get(i);
            Vec3f start;
            if (i > 0) {
                start = bones.get(i - 1).getEndLocation();
            } else {
                start = fixedBaseMode ? new Vec3f(baseLocation) : bone.getStartLocation();
            }
            Vec3f dir = direction(start, bone.getEndLocation(), bone.getDirectionUV());
            if (i > 0) {
                dir = constrain(bone, bones.get(i - 1).getDirectionUV(), dir);
            }
            bone.setStartLocation(start);
            bone.setEndLocation(start.plus(dir.times(bone.length())));
        }
        if (!fixedBaseMode) {
            baseLocation = new Vec3f(bones.get(0).getStartLocation());
        }
    }

    private static Vec3f direction(Vec3f from, Vec3f to, Vec3f fallback) {
        Vec3f delta = to.minus(from);
        if (delta.length() < 1.0e-7f) {
            return fallback.length() < 1.0e-7f ? new Vec3f(0f, 1f, 0f) : new Vec3f(fallback).normalise();
        }
        return delta.normalise();
    }

    private static Vec3f constrain(FabrikBone3D bone, Vec3f parentDir, Vec3f dir) {
        switch (bone.getJointType()) {
            case BALL: {
                float limit = (float) Math.toRadians(bone.getBallJointConstraintDegs());
                float angle = angleBetween(parentDir, dir);
                if (angle <= limit) return dir;
                Vec3f axis = parentDir.cross(dir);
                if (axis.length() < 1.0e-7f) return dir;
                return rotate(parentDir, axis.normalise(), limit).normalise();
            }
            case HINGE: {
                // The bone turns only about the hinge axis; its angle is measured from the parent
                // bone's direction (the reference axis stands in when the parent lies on the axis)
                // and kept within [-clockwise, anticlockwise] degrees.
                Vec3f axis = bone.getHingeRotationAxis();
                Vec3f reference = parentDir.minus(axis.times(parentDir.dot(axis)));
                if (reference.length() < 1.0e-7f) reference = new Vec3f(bone.getHingeReferenceAxis());
                reference.normalise();
                Vec3f planar = dir.minus(axis.times(dir.dot(axis)));
                if (planar.length() < 1.0e-7f) return reference;
                planar.normalise();
                double signed = Math.toDegrees(Math.atan2(reference.cross(planar).dot(axis), reference.dot(planar)));
                double clamped = Math.max(-bone.getHingeClockwiseDegs(), Math.min(bone.getHingeAnticlockwiseDegs(), signed));
                if (clamped == signed) return planar;
                return rotate(reference, axis, (float) Math.toRadians(clamped)).normalise();
            }
            default:
                return dir;
        }
    }

    private static float angleBetween(Vec3f a, Vec3f b) {
        float cos = a.dot(b) / Math.max(1.0e-7f, a.length() * b.length());
        return (float) Math.acos(Math.max(-1f, Math.min(1f, cos)));
    }

    /** Rodrigues rotation of v about the unit axis by the angle in radians. */
    private static Vec3f rotate(Vec3f v, Vec3f axis, float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return v.times(cos).plus(axis.cross(v).times(sin)).plus(axis.times(axis.dot(v) * (1f - cos)));
    }
}
