/*
 * Gathers the cancel, damage-override, invulnerability and knockback decisions made while one
 * NeoForge incoming-damage event is handled. withDamageContext holds a thread-local DamageContext
 * for the length of a block. Calls made inside that block, such as handleIncomingDamage and
 * cancelOriginalKnockback, only record into that context. apply copies the decisions onto the
 * event afterwards. A knockback cancellation is passed through
 * OriginalKnockbackCancellationHandoff, and a later consumeOriginalKnockbackCancellation call on
 * the same thread for the same entity reads it.
 */
package cn.velvatec.blueprint.mgmc.wukong

import java.util.UUID

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent

/**
 * Collects per-thread decisions about one incoming-damage event and writes them to the event once,
 * when the outermost context for that event closes.
 */
object IncomingDamageStateTreeBridge {
    /**
     * When success is false, failureReason holds a short code. With "no_damage_context" the
     * attacker is null and the amount is 0.
     */
    data class HandleResult(
        @JvmField val success: Boolean,
        @JvmField val failureReason: String = "",
        @JvmField val attacker: Entity? = null,
        @JvmField val damageAmount: Float = 0f,
    )

    /**
     * The defaults mean "leave the event alone": a null damageOverride keeps the event amount, and
     * zero invulnerableTicks keeps the existing invulnerability.
     */
    private class DamageContext(
        val event: LivingIncomingDamageEvent,
    ) {
        /**
         * Read once, when the context is created, from the damage source.
         */
        val attacker: Entity? = event.source.entity
        var cancel: Boolean = false
        var damageOverride: Float? = null
        var invulnerableTicks: Int = 0
        var consumed: Boolean = false
        var cancelOriginalKnockback: Boolean = false
    }

    /**
     * Kept per thread, so events handled on different threads never share decisions.
     */
    private val current = ThreadLocal<DamageContext>()
    private val originalKnockbackCancellation = OriginalKnockbackCancellationHandoff()

    @JvmStatic
    fun withDamageContext(event: LivingIncomingDamageEvent, block: Runnable) {
        // A nested call for the same event reuses the outer context, so decisions from inner blocks
        // accumulate there; a nested call for a different event gets its own context.
        val previous = current.get()
        val context = if (previous != null && previous.event === event) previous else DamageContext(event)
        current.set(context)
        try {
            block.run()
        } finally {
            // Only the call that created the context applies it, so a nested call that reused it
            // does not write to the event a second time.
            if (context !== previous) {
                apply(context)
            }
            // Restoring the previous context lets an outer block for another event go on recording
            // into its own context.
            if (previous == null) {
                current.remove()
            } else {
                current.set(previous)
            }
        }
    }

    @JvmStatic
    fun handleIncomingDamage(
        cancel: Boolean,
        damageOverride: Float,
        hasDamageOverride: Boolean,
        invulnerableTicks: Int,
        consumeOnce: Boolean,
    ): HandleResult {
        val context = current.get() ?: return HandleResult(false, "no_damage_context")
        // The first consumeOnce call wins. Later ones change nothing and report the event's
        // unmodified amount.
        if (consumeOnce && context.consumed) {
            return HandleResult(false, "already_consumed", context.attacker, context.event.amount)
        }

        // These flags are only ever raised: a later call with cancel=false does not undo an
        // earlier cancel. The last override and the last positive tick count win. For example, an
        // override of -3 is stored as 0.
        if (cancel) {
            context.cancel = true
        }
        if (hasDamageOverride) {
            context.damageOverride = damageOverride.coerceAtLeast(0f)
        }
        if (invulnerableTicks > 0) {
            context.invulnerableTicks = invulnerableTicks
        }
        if (consumeOnce) {
            context.consumed = true
        }
        // The event itself is still unchanged here, so the reported amount is the override if one
        // is set.
        return HandleResult(true, "", context.attacker, context.damageOverride ?: context.event.amount)
    }

    @JvmStatic
    fun cancelOriginalKnockback(): HandleResult {
        val context = current.get() ?: return HandleResult(false, "no_damage_context")
        context.cancelOriginalKnockback = true
        return HandleResult(true, "", context.attacker, context.damageOverride ?: context.event.amount)
    }

    @JvmStatic
    fun consumeOriginalKnockbackCancellation(entity: LivingEntity): Boolean {
        return originalKnockbackCancellation.consume(entity.uuid, entity.level().gameTime)
    }

    @JvmStatic
    fun currentAttacker(): LivingEntity? {
        return current.get()?.attacker as? LivingEntity
    }

    @JvmStatic
    fun currentDefender(): LivingEntity? {
        return current.get()?.event?.entity
    }

    @JvmStatic
    fun currentDamageAmount(): Float {
        // Returns the event's current amount, ignoring any override that has not been applied yet.
        return current.get()?.event?.amount ?: 0f
    }

    private fun apply(context: DamageContext) {
        val event = context.event
        // The override is applied first so that the knockback check sees the final amount; an
        // override of 0 means no knockback mark is made.
        context.damageOverride?.let { event.amount = it }
        if (context.invulnerableTicks > 0) {
            event.invulnerabilityTicks = context.invulnerableTicks
            event.entity.invulnerableTime = context.invulnerableTicks
        }
        // A knockback cancellation is recorded only when damage will actually land: the event is
        // not cancelled by this context or by any other listener, and the amount is positive.
        if (
            context.cancelOriginalKnockback &&
            !context.cancel &&
            !event.isCanceled &&
            event.amount > 0.0f
        ) {
            originalKnockbackCancellation.mark(event.entity.uuid, event.entity.level().gameTime)
        }
        if (context.cancel) {
            event.isCanceled = true
        }
    }
}
