// Stand-in for Minecraft's net.minecraft.client.Camera: where the view is: following an entity's eyes, turned by its
// view rotation (and moved back behind it when detached, by the distance the listeners of the distance event decide).
package net.minecraft.client;

import com.github.exopandora.shouldersurfing.client.ShoulderSurfing;
import com.github.exopandora.shouldersurfing.client.ShoulderSurfingCamera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    private Entity entity;
    private boolean detached;
    private boolean initialized;
    private float eyeHeight;
    private float eyeHeightOld;

    /**
     * Places the camera at the entity's eyes (when detached, 4 blocks back, or as far as the CalculateDetachedCameraDistanceEvent
     * listeners leave it; in Shoulder Surfing's view, turned and set off by its camera), turned as the entity looks; the eye height
     * moves from the last setup's to the entity's over the partial tick.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        // Eye height jumps to the entity's at each setup; Minecraft eases it halfway toward it
        // each tick.
        eyeHeightOld = eyeHeight;
        eyeHeight = entity.getEyeHeight();
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getPosition(partialTick).add(0.0, Mth.lerp(partialTick, eyeHeightOld, eyeHeight), 0.0));
        if (detached && ShoulderSurfing.getInstance().isShoulderSurfing()) {
            ShoulderSurfingCamera shoulder = ShoulderSurfing.getInstance().getCamera();
            shoulder.setup(this, level, partialTick, entity);
            Vec3 offset = shoulder.getRenderOffset();
            move(-(float) offset.z, (float) offset.y, -(float) offset.x);
        } else if (detached) {
            if (mirror) setRotation(yRot + 180.0F, -xRot);
            // The posted distance is used as is; Minecraft also shortens it where blocks stand
            // behind the eyes.
            move(-NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(this, mirror, 4.0F)).getDistance(), 0.0F, 0.0F);
        }
    }

    protected void move(float forward, float upDist, float leftDist) {
        Vector3f d = new Vector3f(leftDist, upDist, -forward).rotate(rotation);
        setPosition(position.add(d.x(), d.y(), d.z()));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** Turns the camera to the given angles (what the view angle listeners decided). */
    public void setAnglesInternal(float yRot, float xRot) { setRotation(yRot, xRot); }

    protected void setPosition(Vec3 pos) { this.position = pos; }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public boolean isInitialized() { return initialized; }

    public boolean isDetached() { return detached; }
}
