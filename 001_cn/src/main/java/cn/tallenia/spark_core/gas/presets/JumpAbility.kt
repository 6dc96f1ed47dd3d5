/*
 * Defines the jump ability. It starts only while a living owner stands on the ground, replaces the
 * owner's vertical motion with a fixed upward speed, and then keeps queuing short waits until the
 * owner is seen on the ground again, when it ends itself.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.ActivationContext
import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.tasks.WaitDelayAbilityTask
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity

/**
 * Jump: gives the owner an upward impulse and holds [TAG_JUMPING] on the spec until the owner
 * stands on the ground again (checked after [MIN_AIR_TICKS]).
 */
class JumpAbility : Ability() {
    /**
     * A non-living owner never passes, since the safe cast gives null and null == true is false.
     */
    override fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean =
        (spec.asc.owner as? LivingEntity)?.onGround() == true

    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        val owner = spec.asc.owner
        spec.dynamicTags.add(TAG_JUMPING)
        val motion = owner.deltaMovement
        // Only the vertical component is replaced, so a jump taken while running keeps its
        // horizontal speed.
        owner.setDeltaMovement(motion.x, JUMP_VELOCITY, motion.z)
        owner.hasImpulse = true
        waitForLanding(spec)
    }

    /**
     * The first check comes MIN_AIR_TICKS after activation, so it is not made while the owner is
     * still standing where it jumped from.
     */
    private fun waitForLanding(spec: AbilitySpec<*>) {
        readyForActivation(WaitDelayAbilityTask(spec, MIN_AIR_TICKS) {
            // An owner still in the air makes this wait queue a fresh one, so landing is polled
            // every MIN_AIR_TICKS until it is seen.
            if (spec.asc.owner.onGround()) spec.endAbility(this, false) else waitForLanding(spec)
        })
    }

    companion object {
        @JvmField
        val ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("spark_core", "jump")

        @JvmField
        val TAG_JUMPING = GameplayTag("state.movement.jumping")

        const val JUMP_VELOCITY = 0.42
        const val MIN_AIR_TICKS = 2
    }
}
