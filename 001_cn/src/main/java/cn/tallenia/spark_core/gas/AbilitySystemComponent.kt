/*
 * Holds the gameplay state of one host entity: its abilities, tags, attributes and effects.
 * Abilities are granted as specs keyed by handle. tryActivateAbilityLocal checks tags and the
 * ability itself, marks the spec active and fires ACTIVATED, then COMMITTED. endSpec undoes all of
 * that and fires ENDED. An attribute is its base value plus each active effect's modifier times
 * its stacks, computed on every read. Listeners learn of attribute changes by comparing values
 * before and after an effect is applied or removed. tick, driven by onEntityTick, advances running
 * tasks and counts down timed effects.
 */
package cn.tallenia.spark_core.gas

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * The abilities, tags, attributes and effects of one host entity. Abilities are granted as specs,
 * activated by handle and end through their spec; running specs' tasks, and timed effects, advance
 * once per entity tick ([onEntityTick]).
 */
class AbilitySystemComponent(val host: AbilityHost, val level: Level) {
    /**
     * Reading this throws ClassCastException when the host is not an Entity.
     */
    val owner: Entity get() = host as Entity

    /**
     * Every granted spec, running or not. activeAbilitySpecs holds the running subset and is kept
     * in step by activation and endSpec.
     */
    private val specs = ConcurrentHashMap<AbilitySpecHandle, AbilitySpec<*>>()
    val activeAbilitySpecs: MutableMap<AbilitySpecHandle, AbilitySpec<*>> = ConcurrentHashMap()

    /**
     * Tags added directly, outside any ability or effect. They still count in allGameplayTags.
     */
    private val looseTags = GameplayTagContainer()
    /**
     * A spec is refused activation when its tags match one of these. Adding a blocked tag does not
     * end abilities that are already running.
     */
    private val blockedAbilityTags = GameplayTagContainer()

    /**
     * Permanent values changed only by instant effects. An attribute with no entry reads as 0.0.
     */
    private val baseAttributes = ConcurrentHashMap<AbilityAttributeId, Double>()
    /**
     * Timed or non-expiring effects. Their modifiers are summed on each getAttribute call and are
     * never folded into the base.
     */
    private val activeEffects = CopyOnWriteArrayList<ActiveEffect>()

    /**
     * Each listener is bound to a spec so that endSpec can drop it.
     */
    private class EventRegistration(val tag: GameplayTag, val spec: AbilitySpec<*>, val listener: (AbilityEvent) -> Unit)

    /**
     * These are copy-on-write lists, so a listener may register or unregister while an event is
     * being delivered without breaking the iteration.
     */
    private val eventListeners = CopyOnWriteArrayList<EventRegistration>()
    private val attributeListeners = CopyOnWriteArrayList<(AbilityAttributeChangeEvent) -> Unit>()
    private val effectListeners = CopyOnWriteArrayList<(GameplayEffectEvent) -> Unit>()
    private val lifecycleListeners = CopyOnWriteArrayList<(AbilityLifecycleEvent) -> Unit>()
    private val networkSyncListeners = CopyOnWriteArrayList<(AbilityNetworkSyncEvent) -> Unit>()
    private val inputListeners = CopyOnWriteArrayList<(AbilityInputEvent) -> Unit>()

    /**
     * A remainingTicks below zero marks an effect that never expires, and tick skips it.
     */
    private class ActiveEffect(val handle: GameplayEffectHandle, val spec: GameplayEffectSpec, var stacks: Int, var remainingTicks: Int)

    // ---- abilities ----

    fun <T : Ability> grantAbility(type: AbilityType<T>): AbilitySpec<T> {
        // Each call makes a new spec with a new handle, so granting the same type twice gives two
        // independent specs.
        val spec = AbilitySpec(this, type, type.create())
        specs[spec.getHandle()] = spec
        return spec
    }

    /**
     * When the type was granted more than once, which spec is found depends on the map's iteration
     * order.
     */
    fun findSpecFromLocation(id: ResourceLocation): AbilitySpec<*>? = specs.values.firstOrNull { it.abilityType.registryKey == id }

    fun tryActivateAbility(handle: AbilitySpecHandle, context: ActivationContext = ActivationContext.EMPTY): Boolean =
        tryActivateAbilityLocal(handle, context)

    /** Activates on this side only: refused when the spec is unknown, running, blocked by a tag, or its ability says no. */
    fun tryActivateAbilityLocal(handle: AbilitySpecHandle, context: ActivationContext = ActivationContext.EMPTY): Boolean {
        val spec = specs[handle] ?: return false
        if (spec.isActive) return false
        // The spec is refused when its held tags, or its own ability tag, match any blocked tag.
        val specTags = spec.dynamicTags.tags() + spec.abilityTag
        if (blockedAbilityTags.tags().any { blocked -> specTags.any { it.matches(blocked) } }) return false
        if (!spec.ability.canActivate(spec, context)) return false
        // The spec is marked active and given a new activation id before activate runs. That way,
        // tasks started inside activate pass startTask's check and events carry the new id.
        spec.isActive = true
        spec.activationId = AbilityActivationId(nextActivationId.incrementAndGet())
        activeAbilitySpecs[handle] = spec
        fireLifecycle(AbilityLifecycleEvent(AbilityLifecyclePhase.ACTIVATED, spec, spec.activationId))
        spec.ability.activate(spec, context)
        // An ability that ends itself inside activate reports ACTIVATED and then ENDED, with no
        // COMMITTED, yet this call still returns true.
        if (spec.isActive) fireLifecycle(AbilityLifecycleEvent(AbilityLifecyclePhase.COMMITTED, spec, spec.activationId))
        return true
    }

    fun endAbility(handle: AbilitySpecHandle, wasCancelled: Boolean = false) = endAbilityLocal(handle, wasCancelled)

    fun endAbilityLocal(handle: AbilitySpecHandle, wasCancelled: Boolean = false) {
        specs[handle]?.let { endSpec(it, wasCancelled) }
    }

    internal fun endSpec(spec: AbilitySpec<*>, wasCancelled: Boolean) {
        // Ending a spec that is already ended does nothing, so ENDED fires once per activation.
        if (!spec.isActive) return
        spec.isActive = false
        // isActive is already false here, so a task that starts another task while ending has it
        // ended at once by startTask.
        spec.endTasks()
        spec.dynamicTags.clear()
        activeAbilitySpecs.remove(spec.getHandle())
        // Gameplay-event listeners registered for this spec are dropped, so they never fire for a
        // later activation.
        eventListeners.removeIf { it.spec === spec }
        // activationId is not reset, so ENDED carries the id of the run that just ended.
        fireLifecycle(AbilityLifecycleEvent(AbilityLifecyclePhase.ENDED, spec, spec.activationId, wasCancelled))
    }

    /** Cancels every running ability whose own tag or held tags match [tag]; returns how many. */
    fun cancelAbilitiesWithTag(tag: GameplayTag): Int {
        // The matches are collected into a list first, because endSpec removes entries from
        // activeAbilitySpecs.
        val matching = activeAbilitySpecs.values.filter { spec ->
            spec.abilityTag.matches(tag) || spec.dynamicTags.has(tag)
        }
        matching.forEach { endSpec(it, true) }
        return matching.size
    }

    fun tick() {
        // Iterates over copies, because ending an ability or removing an effect during the pass
        // changes the live collections.
        activeAbilitySpecs.values.toList().forEach { it.tickTasks() }
        activeEffects.toList().forEach { effect ->
            if (effect.remainingTicks < 0) return@forEach
            // For example, an effect applied with 3 ticks counts down to 2, then 1, then 0, and is
            // removed on the third tick. Reapplying it resets the count.
            effect.remainingTicks--
            if (effect.remainingTicks <= 0) removeEffect(effect, "expired")
        }
    }

    // ---- tags ----

    fun addLooseTag(tag: GameplayTag) = looseTags.add(tag)

    fun removeLooseTag(tag: GameplayTag) = looseTags.remove(tag)

    fun addBlockedAbilityTag(tag: GameplayTag) = blockedAbilityTags.add(tag)

    fun removeBlockedAbilityTag(tag: GameplayTag) = blockedAbilityTags.remove(tag)

    /**
     * Computed fresh on every call. Instant effects add nothing here, because they are never
     * stored as active effects.
     */
    fun allGameplayTags(): Set<GameplayTag> =
        looseTags.tags() +
            activeAbilitySpecs.values.flatMap { it.dynamicTags.tags() } +
            activeEffects.flatMap { it.spec.grantedTags }

    // ---- gameplay events ----

    fun registerListener(tag: GameplayTag, spec: AbilitySpec<*>, listener: (AbilityEvent) -> Unit) {
        // The same listener registered twice is called twice per event.
        eventListeners += EventRegistration(tag, spec, listener)
    }

    fun unregisterListener(tag: GameplayTag, spec: AbilitySpec<*>, listener: (AbilityEvent) -> Unit) {
        // Removal needs an equal tag and the identical spec and listener objects. A separate
        // lambda with the same body does not match.
        eventListeners.removeIf { it.tag == tag && it.spec === spec && it.listener === listener }
    }

    /** Hands [event] to every listener whose tag the event's tag matches (itself or a parent). */
    fun handleGameplayEvent(event: AbilityEvent) {
        // filter builds the recipient list before any call, so a listener that registers or ends
        // its ability during delivery does not change who receives this event.
        eventListeners.filter { event.tag.matches(it.tag) }.forEach { it.listener(event) }
    }

    // ---- attributes and effects ----

    fun getAttribute(attribute: AbilityAttributeId): Double =
        (baseAttributes[attribute] ?: 0.0) + activeEffects.sumOf { (it.spec.modifiers[attribute] ?: 0.0) * it.stacks }

    /**
     * Applies [effect]; returns [GameplayEffectHandle.NONE] when a held tag makes the owner immune.
     * A timed effect applied again while active adds a stack (up to its maximum) and restarts its
     * duration.
     */
    fun applyGameplayEffect(effect: GameplayEffectSpec): GameplayEffectHandle {
        // Tags granted by other active effects also count toward immunity.
        val held = allGameplayTags()
        if (effect.immunityTags.any { immunity -> held.any { it.matches(immunity) } }) {
            fireEffect(GameplayEffectEvent(GameplayEffectEventType.BLOCKED_IMMUNITY, effect, null, reason = "immunity"))
            return GameplayEffectHandle.NONE
        }
        // The values of each touched attribute are taken first, so fireAttributeChanges can report
        // the old and new values.
        val before = effect.modifiers.keys.associateWith(::getAttribute)
        val handle: GameplayEffectHandle
        // A durationTicks of 0 means instant: the modifiers are added to the base permanently and
        // no ActiveEffect is kept. For example, base 10 with an instant -3 leaves base 7.
        if (effect.durationTicks == 0) {
            handle = GameplayEffectHandle(nextEffectHandle.incrementAndGet())
            effect.modifiers.forEach { (attribute, delta) -> baseAttributes.merge(attribute, delta, Double::plus) }
            fireEffect(GameplayEffectEvent(GameplayEffectEventType.APPLIED, effect, handle, 0, 1))
        } else {
            // An effect is treated as already applied when an active effect has the same spec id.
            // It then keeps its original handle.
            val existing = activeEffects.firstOrNull { it.spec.id == effect.id }
            if (existing != null) {
                handle = existing.handle
                existing.remainingTicks = effect.durationTicks
                val old = existing.stacks
                // For example, with maxStacks 3 and 3 stacks held, the count stays 3 and no
                // STACK_CHANGED fires, but the duration still restarts. A maxStacks of 0 or less
                // acts as 1.
                existing.stacks = (old + 1).coerceAtMost(effect.maxStacks.coerceAtLeast(1))
                if (existing.stacks != old) {
                    fireEffect(GameplayEffectEvent(GameplayEffectEventType.STACK_CHANGED, effect, handle, old, existing.stacks))
                }
            } else {
                handle = GameplayEffectHandle(nextEffectHandle.incrementAndGet())
                activeEffects += ActiveEffect(handle, effect, 1, effect.durationTicks)
                fireEffect(GameplayEffectEvent(GameplayEffectEventType.APPLIED, effect, handle, 0, 1))
            }
        }
        fireAttributeChanges(before, effect)
        return handle
    }

    private fun removeEffect(effect: ActiveEffect, reason: String) {
        // The values are read before removal, so listeners see the effect's whole contribution
        // disappear.
        val before = effect.spec.modifiers.keys.associateWith(::getAttribute)
        // A false result means the effect was already gone, so no second REMOVED event fires.
        if (!activeEffects.remove(effect)) return
        fireEffect(GameplayEffectEvent(GameplayEffectEventType.REMOVED, effect.spec, effect.handle, effect.stacks, 0, reason))
        fireAttributeChanges(before, effect.spec)
    }

    private fun fireAttributeChanges(before: Map<AbilityAttributeId, Double>, source: GameplayEffectSpec) {
        // Only attributes whose value actually changed are reported, using exact Double
        // comparison. Reaching the stack cap leaves the values equal and fires nothing.
        before.forEach { (attribute, old) ->
            val new = getAttribute(attribute)
            if (new != old) {
                val event = AbilityAttributeChangeEvent(attribute, old, new, source)
                attributeListeners.forEach { it(event) }
            }
        }
    }

    fun registerAttributeListener(listener: (AbilityAttributeChangeEvent) -> Unit) {
        attributeListeners += listener
    }

    fun unregisterAttributeListener(listener: (AbilityAttributeChangeEvent) -> Unit) {
        // Removal needs the same function object that was registered, or one equal to it.
        attributeListeners.remove(listener)
    }

    fun registerEffectListener(listener: (GameplayEffectEvent) -> Unit) {
        effectListeners += listener
    }

    fun unregisterEffectListener(listener: (GameplayEffectEvent) -> Unit) {
        effectListeners.remove(listener)
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order.
     */
    private fun fireEffect(event: GameplayEffectEvent) = effectListeners.forEach { it(event) }

    // ---- lifecycle, network sync points, input ----

    fun registerLifecycleListener(listener: (AbilityLifecycleEvent) -> Unit) {
        lifecycleListeners += listener
    }

    fun unregisterLifecycleListener(listener: (AbilityLifecycleEvent) -> Unit) {
        lifecycleListeners.remove(listener)
    }

    /**
     * Called inside tryActivateAbilityLocal and endSpec, so lifecycle listeners run before those
     * calls return.
     */
    private fun fireLifecycle(event: AbilityLifecycleEvent) = lifecycleListeners.forEach { it(event) }

    fun registerNetworkSyncListener(listener: (AbilityNetworkSyncEvent) -> Unit) {
        networkSyncListeners += listener
    }

    fun unregisterNetworkSyncListener(listener: (AbilityNetworkSyncEvent) -> Unit) {
        networkSyncListeners.remove(listener)
    }

    /** Delivers a sync point reached on this side to the tasks waiting for it. */
    fun handleNetworkSyncPoint(event: AbilityNetworkSyncEvent) = networkSyncListeners.forEach { it(event) }

    fun registerInputListener(listener: (AbilityInputEvent) -> Unit) {
        inputListeners += listener
    }

    fun unregisterInputListener(listener: (AbilityInputEvent) -> Unit) {
        inputListeners.remove(listener)
    }

    /** Delivers an input event to the tasks waiting for it. */
    fun handleInputEvent(event: AbilityInputEvent) = inputListeners.forEach { it(event) }

    companion object {
        /**
         * These counters are shared by all components, so ids are unique across hosts within one
         * process. Activation ids start at 1 and never equal NONE, whose value is 0.
         */
        private val nextActivationId = AtomicLong()
        private val nextEffectHandle = AtomicLong()

        /** Advances the component of every ability host once per entity tick (register on NeoForge.EVENT_BUS). */
        @JvmStatic
        @SubscribeEvent
        fun onEntityTick(event: EntityTickEvent.Post) {
            (event.entity as? AbilityHost)?.abilitySystemComponent?.tick()
        }
    }
}
