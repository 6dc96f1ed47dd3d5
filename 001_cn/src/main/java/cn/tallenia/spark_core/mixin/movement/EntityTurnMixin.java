/*
 * Lets listeners on the NeoForge event bus veto turning from look input. Each call to Entity.turn
 * posts a fresh EntityTurnEvent carrying the entity and the yaw and pitch changes it received.
 */
package cn.tallenia.spark_core.mixin.movement;

import cn.tallenia.spark_core.event.EntityTurnEvent;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts {@link EntityTurnEvent} before look input turns an entity; a cancelled event keeps the rotation.
 */
@Mixin(Entity.class)
public abstract class EntityTurnMixin {

    /**
     * At HEAD with cancellable set, cancelling returns from turn before any of its own code runs,
     * so neither yaw nor pitch changes.
     */
    @Inject(method = "turn(DD)V", at = @At("HEAD"), cancellable = true)
    private void spark_core$postTurnEvent(double yRot, double xRot, CallbackInfo ci) {
        if (NeoForge.EVENT_BUS.post(new EntityTurnEvent((Entity) (Object) this, yRot, xRot)).isCanceled()) {
            ci.cancel();
        }
    }
}
