// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.client.ShoulderSurfingCamera: the camera of the
// shoulder view. Each frame (setup, called by the game's camera while the shoulder view is on) it asks the plugins'
// handlers for the target offset (else the config's offset), the rotation (else the game camera's) and whether the
// player's input stays vanilla, turns the game camera and gives the offset the game camera is set off by: x to the
// left, y up, z back from the eyes. Each client tick (tick) the offset moves to the target offset, by the transition
// speed multiplier's share of the way (all of it at 1). Nothing sways and nothing collides.
package com.github.exopandora.shouldersurfing.client;

import com.github.exopandora.shouldersurfing.api.client.event.handler.ComputeTargetCameraOffsetEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.ForceVanillaPlayerInputEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.SetupCameraRotationEventHandler;
import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import com.github.exopandora.shouldersurfing.config.Config;
import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ShoulderSurfingCamera {
    private Vec3 offset = Vec3.ZERO;
    private Vec3 offsetO = Vec3.ZERO;
    private Vec3 renderOffset = Vec3.ZERO;
    private Vec3 targetOffset = Vec3.ZERO;
    private double cameraDistance;
    private double maxCameraDistance;
    private double maxCameraDistanceO;
    private Vec2f renderRotation = Vec2f.ZERO;
    private float xRot;
    private float yRot;
    private boolean vanillaInputForced;

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void tick() {
        offsetO = offset;
        maxCameraDistanceO = maxCameraDistance;
        double share = Math.min(1.0, Config.CLIENT.getCameraConfig().getCameraTransitionSpeedMultiplier());
        offset = offset.lerp(targetOffset, share);
        maxCameraDistance = offset.length();
    }

    /** Starts the camera afresh at the eyes. */
    public void resetState() {
        offset = offsetO = renderOffset = targetOffset = Vec3.ZERO;
        cameraDistance = maxCameraDistance = maxCameraDistanceO = 0.0;
    }

    public void setup(Camera camera, BlockGetter level, float partialTick, Entity cameraEntity) {
        ShoulderSurfing mod = ShoulderSurfing.getInstance();
        targetOffset = ask(mod.handlers(ComputeTargetCameraOffsetEventHandler.class),
                (handler, result) -> handler.handle(new ComputeTargetCameraOffsetEventHandler.Event() {
                    @Override
                    public Entity getCameraEntity() { return cameraEntity; }

                    @Override
                    public void setResult(Vec3 offset) { result.accept(offset); }
                }), Config.CLIENT.getCameraConfig().getOffset());
        Vec2f rotation = new Vec2f(camera.getXRot(), camera.getYRot());
        if (cameraEntity instanceof LocalPlayer player) {
            rotation = ask(mod.handlers(SetupCameraRotationEventHandler.class),
                    (handler, result) -> handler.handle(new SetupCameraRotationEventHandler.Event() {
                        @Override
                        public LocalPlayer getPlayer() { return player; }

                        @Override
                        public void setResult(Vec2f rotation) { result.accept(rotation); }
                    }), rotation);
        }
        // The stand-in's camera stays coupled to the player, so the input is the vanilla one either way.
        vanillaInputForced = ask(mod.handlers(ForceVanillaPlayerInputEventHandler.class),
                (handler, result) -> handler.handle(new ForceVanillaPlayerInputEventHandler.Event() {
                    @Override
                    public Entity getCameraEntity() { return cameraEntity; }

                    @Override
                    public void setResult(boolean forceVanillaInput) { result.accept(forceVanillaInput); }
                }), false);
        Vec2f sway = calcSway(cameraEntity, partialTick);
        setXRot(rotation.x() + sway.x());
        setYRot(rotation.y() + sway.y());
        renderRotation = new Vec2f(xRot, yRot);
        camera.setAnglesInternal(yRot, xRot);
        renderOffset = offsetO.lerp(offset, partialTick);
        cameraDistance = renderOffset.length();
    }

    public Vec2f calcSway(Entity cameraEntity, float partialTick) {
        return Vec2f.ZERO;
    }

    /** The offset of this frame's view from the eyes (x left, y up, z back), read by the game's camera. */
    public Vec3 getRenderOffset() {
        return renderOffset;
    }

    /** Asks the handlers, highest priority first; the first answer stands, else the fallback. */
    private static <H, R> R ask(List<H> handlers, BiConsumer<H, Consumer<R>> call, R fallback) {
        Object[] answer = new Object[1];
        for (H handler : handlers) {
            call.accept(handler, result -> answer[0] = result);
            if (answer[0] != null) break;
        }
        @SuppressWarnings("unchecked")
        R result = answer[0] != null ? (R) answer[0] : fallback;
        return result;
    }
}
