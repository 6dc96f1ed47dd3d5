package cn.velvatec.npc.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the vanilla camera's protected setRotation(yaw, pitch), so a lock can set the final camera rotation.
 */
@Mixin(Camera.class)
public interface CameraRotationInvoker {
    /**
     * The prefixed name keeps this accessor from clashing with other mixins' methods on Camera.
     */
    @Invoker("setRotation")
    void dbe_npc$setRotation(float yRot, float xRot);
}
