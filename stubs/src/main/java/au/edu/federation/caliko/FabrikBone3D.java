// Replacement for Caliko's au.edu.federation.caliko.FabrikBone3D (no registry serves Caliko): one
// segment of a FABRIK chain, a start and an end location with a fixed length, and an optional
// joint constraint (ball cone or hinge) that the chain solver applies at the bone's start.
package au.edu.federation.caliko;

import au.edu.federation.utils.Vec3f;

public class FabrikBone3D {
    public enum JointType { NONE, BALL, HINGE }

    private String name;
    private Vec3f startLocation;
    private Vec3f endLocation;
    private final float length;
    private JointType jointType = JointType.NONE;
    private float ballLimitDegs = 180f;
    private Vec3f hingeRotationAxis;
    private Vec3f hingeReferenceAxis;
    private float hingeClockwiseDegs = 180f;
    private float hingeAnticlockwiseDegs = 180f;

    public FabrikBone3D(Vec3f startLocation, Vec3f endLocation) {
        this.startLocation = new Vec3f(startLocation);
        this.endLocation = new Vec3f(endLocation);
        this.length = endLocation.minus(startLocation).length();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Vec3f getStartLocation() { return startLocation; }
    public void setStartLocation(Vec3f location) { startLocation = new Vec3f(location); }
    public Vec3f getEndLocation() { return endLocation; }
    public void setEndLocation(Vec3f location) { endLocation = new Vec3f(location); }

    /** The bone's fixed length, set when the bone was made. */
    public float length() { return length; }

    /** Direction from start to end, of unit length. */
    public Vec3f getDirectionUV() { return endLocation.minus(startLocation).normalise(); }

    public JointType getJointType() { return jointType; }

    public void setBallJointConstraintDegs(float angleDegs) {
        jointType = JointType.BALL;
        // An angle outside 0..180 is clamped in this stub, unlike Caliko, which throws
        // IllegalArgumentException.
        ballLimitDegs = Math.max(0f, Math.min(180f, angleDegs));
    }

    public float getBallJointConstraintDegs() { return ballLimitDegs; }

    public void setHingeJointConstraint(Vec3f rotationAxis, float clockwiseDegs, float anticlockwiseDegs, Vec3f referenceAxis) {
        jointType = JointType.HINGE;
        hingeRotationAxis = new Vec3f(rotationAxis).normalise();
        hingeReferenceAxis = new Vec3f(referenceAxis).normalise();
        hingeClockwiseDegs = clockwiseDegs;
        hingeAnticlockwiseDegs = anticlockwiseDegs;
    }

    Vec3f getHingeRotationAxis() { return hingeRotationAxis; }
    Vec3f getHingeReferenceAxis() { return hingeReferenceAxis; }
    float getHingeClockwiseDegs() { return hingeClockwiseDegs; }
    float getHingeAnticlockwiseDegs() { return hingeAnticlockwiseDegs; }
}
