/*
 * Tells the level's physics about block changes, so that its terrain at the changed position can
 * follow. It hooks the level's setBlock and passes on the level and the position.
 */
package cn.tallenia.spark_core.mixin.physics;

import cn.tallenia.spark_core.physics.level.PhysicsLevelHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands each block a level sets to the level's physics, so the terrain there is built again.
 */
@Mixin(Level.class)
public abstract class LevelBlockChangeMixin {

    /**
     * At RETURN the hook runs at every return point of setBlock, with the result already known.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z", at = @At("RETURN"))
    private void spark_core$onBlockSet(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> cir) {
        // Only a setBlock that reports success is passed on; a false result leaves the physics
        // untouched.
        if (cir.getReturnValueZ()) {
            PhysicsLevelHooks.onBlockChanged((Level) (Object) this, pos);
        }
    }
}
