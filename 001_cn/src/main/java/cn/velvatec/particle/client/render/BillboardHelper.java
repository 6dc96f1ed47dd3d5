package cn.velvatec.particle.client.render;

import cn.velvatec.particle.common.data.ParticlePreset;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Writes one particle quad, oriented by its billboard mode, at the pose's origin.
 */
final class BillboardHelper {
    private static final float DEG = (float) (Math.PI / 180.0);

    private BillboardHelper() {
    }

    /**
     * The quad spans halfWidth x halfHeight on each side of its center. ROTATE/LOOKAT modes face the
     * camera (the _Y modes only turn about the vertical axis); DIRECTION modes turn the named axis to
     * the facing direction, or to the velocity when there is none. [emitterRotation] adds the
     * emitter's rotation in front; [roll] (degrees) turns the quad in its plane.
     */
    static void renderBillboard(VertexConsumer vc, PoseStack pose, Matrix4f viewPose,
                                float cameraYaw, float cameraPitch, Matrix4f emitterTransform, boolean emitterRotation,
                                float halfWidth, float halfHeight,
                                float u0, float v0, float u1, float v1,
                                float r, float g, float b, float a,
                                float roll,
                                ParticlePreset.BillboardMode mode,
                                float velX, float velY, float velZ,
                                float dirX, float dirY, float dirZ,
                                int light) {
        Quaternionf rotation = switch (mode) {
            case ROTATE_XYZ, LOOKAT_XYZ -> new Quaternionf().rotationYXZ(-cameraYaw * DEG, cameraPitch * DEG, 0f);
            case ROTATE_Y, LOOKAT_Y -> new Quaternionf().rotationY(-cameraYaw * DEG);
            case DIRECTION_X -> toward(new Vector3f(1f, 0f, 0f), dirX, dirY, dirZ, velX, velY, velZ);
            case DIRECTION_Y -> toward(new Vector3f(0f, 1f, 0f), dirX, dirY, dirZ, velX, velY, velZ);
            case DIRECTION_Z -> toward(new Vector3f(0f, 0f, 1f), dirX, dirY, dirZ, velX, velY, velZ);
        };
        if (emitterRotation) {
            // The emitter rotation is multiplied on the left, so it applies after the billboard's
            // own facing. Normalizing drops any scale the transform carries.
            rotation = emitterTransform.getUnnormalizedRotation(new Quaternionf()).normalize().mul(rotation);
        }
        // Roll is multiplied on the right, so it turns the quad in its own plane before the facing
        // rotation.
        rotation.rotateZ(roll * DEG);
        Matrix4f matrix = pose.last().pose();
        // Corners go around the quad; x = -1 corners take u1 and y = -1 corners take v1.
        float[][] corners = {{-1f, -1f, u1, v1}, {-1f, 1f, u1, v0}, {1f, 1f, u0, v0}, {1f, -1f, u0, v1}};
        for (float[] corner : corners) {
            // Positions are relative to the pose's origin; the pose matrix supplies the particle's
            // place.
            Vector3f position = rotation.transform(new Vector3f(corner[0] * halfWidth, corner[1] * halfHeight, 0f));
            vc.addVertex(matrix, position.x, position.y, position.z)
                    .setColor(r, g, b, a)
                    .setUv(corner[2], corner[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0f, 1f, 0f);
        }
    }

    private static Quaternionf toward(Vector3f axis, float dirX, float dirY, float dirZ, float velX, float velY, float velZ) {
        Vector3f direction = new Vector3f(dirX, dirY, dirZ);
        // A squared length below 1e-8 (length about 1e-4) counts as no direction. With no velocity
        // either, the quad keeps its unrotated facing.
        if (direction.lengthSquared() < 1.0E-8f) direction.set(velX, velY, velZ);
        if (direction.lengthSquared() < 1.0E-8f) return new Quaternionf();
        return new Quaternionf().rotationTo(axis, direction.normalize());
    }
}
