// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: each frame places and turns the main camera (with
// the view angle event), posts the level's render stages, picks what the crosshair is on and lets the open screen
// render; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR_SHADER; }

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX_SHADER; }

    public Camera getMainCamera() { return mainCamera; }

    /** One frame: the level's view (when asked and a level is shown), then the open screen; nothing is drawn. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) renderLevel(deltaTracker);
        if (minecraft.screen != null) {
            minecraft.screen.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), (int) minecraft.mouseHandler.xpos(),
                    (int) minecraft.mouseHandler.ypos(), deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /**
     * One frame's view: the crosshair pick, then the main camera placed at the camera entity and turned to the angles
     * the ComputeCameraAngles listeners leave, then each stage of the level's drawing posted; nothing is drawn.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        pick(partialTick);
        Entity entity = minecraft.getCameraEntity();
        if (entity == null) return;
        CameraType type = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, entity, !type.isFirstPerson(), type.isMirrored(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, mainCamera,
                partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), deltaTracker, mainCamera));
        }
    }

    /** The field of view (degrees): the option's, as the ComputeFov listeners leave it. */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        // Minecraft also scales the option by the player's FOV modifier and narrows it underwater;
        // this stub does not.
        float fov = useFovSetting ? minecraft.options.fov().get() : 70.0F;
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, camera, partialTick, fov)).getFOV();
    }

    /**
     * What the crosshair is on (Minecraft.hitResult and crosshairPickEntity): along the camera entity's view, the
     * nearest pickable entity within the player's entity reach when it is before the block hit, else the block hit
     * within the block reach, else a miss where the ray ended.
     */
    public void pick(float partialTick) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null || minecraft.player == null) return;
        double blockRange = minecraft.player.blockInteractionRange();
        double entityRange = minecraft.player.entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        Vec3 eye = entity.getEyePosition(partialTick);
        Vec3 view = entity.getViewVector(partialTick);
        HitResult block = entity.pick(range, partialTick, false);
        AABB area = entity.getBoundingBox().expandTowards(view.scale(range)).inflate(1.0, 1.0, 1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(minecraft.level, entity, eye, eye.add(view.scale(range)), area,
                e -> !e.isSpectator() && e.isPickable());
        HitResult chosen = hit != null && hit.getLocation().distanceToSqr(eye) < block.getLocation().distanceToSqr(eye)
                ? within(hit, eye, entityRange) : within(block, eye, blockRange);
        minecraft.hitResult = chosen;
        minecraft.crosshairPickEntity = chosen instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    private static HitResult within(HitResult hit, Vec3 from, double range) {
        Vec3 at = hit.getLocation();
        if (at.closerThan(from, range)) return hit;
        return BlockHitResult.miss(at, Direction.getNearest(at.x - from.x, at.y - from.y, at.z - from.z), BlockPos.containing(at));
    }

    /** The perspective projection of the given vertical field of view (degrees) for the window's shape. */
    public Matrix4f getProjectionMatrix(double fov) {
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        // The far plane is fixed at 1024; Minecraft derives it from the render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
    }

    public Minecraft getMinecraft() { return minecraft; }
}
