/*
 * Links the shoulder-surfing camera to CameraController's target lock by registering three event
 * handlers, each at priority Integer.MAX_VALUE. While a target is locked, they replace the camera
 * offset, replace the camera rotation, and force vanilla player input. When no lock applies, each
 * handler leaves its event unchanged.
 */
package cn.velvatec.npc.compat.shouldersurfing;

import cn.velvatec.npc.client.camera.CameraController;

import com.github.exopandora.shouldersurfing.api.client.event.handler.ComputeTargetCameraOffsetEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.ForceVanillaPlayerInputEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.SetupCameraRotationEventHandler;
import com.github.exopandora.shouldersurfing.api.event.IEventBus;
import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import com.github.exopandora.shouldersurfing.api.plugin.IShoulderSurfingPlugin;

import kotlin.Pair;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public final class ShoulderSurfingLockPlugin implements IShoulderSurfingPlugin {

    @Override
    public void register(IEventBus eventBus) {
        eventBus.register(Integer.MAX_VALUE, (ComputeTargetCameraOffsetEventHandler) event -> {
            if (CameraController.isTargetLocking(event.getCameraEntity())) {
                Vec3 offset = CameraController.lockCameraOffset();
                event.setResult(offset);
            }
        });
        eventBus.register(Integer.MAX_VALUE, (SetupCameraRotationEventHandler) event -> {
            LocalPlayer player = event.getPlayer();
            Pair<Float, Float> angles = CameraController.lockDesiredAnglesFor(player);
            // A null pair means no lock, so the event keeps its result. Otherwise the pair's
            // second element becomes the Vec2f's first component, and its first element becomes
            // the second.
            if (angles != null) event.setResult(new Vec2f(angles.getSecond(), angles.getFirst()));
        });
        eventBus.register(Integer.MAX_VALUE, (ForceVanillaPlayerInputEventHandler) event -> {
            if (CameraController.isTargetLocking(event.getCameraEntity())) event.setResult(true);
        });
    }
}
