/*
 * Tests the ability system component on a bare living entity. It covers granting and activating
 * abilities, lifecycle phases, tags that abilities add or block, gameplay events routed by tag
 * hierarchy, and gameplay effects on attributes. TestAbilityHost supplies the entity. ProbeAbility
 * lets each test choose which tasks run on activation: the test sets onActivate before it calls
 * tryActivateAbility.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.gas.presets.JumpAbility
import cn.tallenia.spark_core.gas.tasks.AbilityTaskResult
import cn.tallenia.spark_core.gas.tasks.AddLooseTagScopedTask
import cn.tallenia.spark_core.gas.tasks.ApplyGameplayEffectTask
import cn.tallenia.spark_core.gas.tasks.AttributeComparison
import cn.tallenia.spark_core.gas.tasks.WaitAttributeThresholdTask
import cn.tallenia.spark_core.gas.tasks.WaitGameplayEventAbilityTask
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A living entity that owns an ability system component. */
class TestAbilityHost(level: Level) : LivingEntity(TYPE, level), AbilityHost {
    /**
     * Assigned right after construction, because the component takes the host itself. Reading it
     * before that throws.
     */
    override lateinit var abilitySystemComponent: AbilitySystemComponent

    companion object {
        /**
         * One shared entity type sized 0.6 by 1.8 blocks. The living default attributes are
         * registered for it as the type is built, so hosts of this type have attribute values to
         * read.
         */
        val TYPE: EntityType<TestAbilityHost> =
            EntityType.Builder.of<TestAbilityHost>({ _, level -> TestAbilityHost(level) }, MobCategory.MISC).sized(0.6f, 1.8f).build("test:ability_host")
                .also { DefaultAttributes.put(it, LivingEntity.createLivingAttributes().build()) }
    }
}

/** An ability whose activation runs the tasks a test hands it. */
class ProbeAbility : Ability() {
    /**
     * Defaults to no tasks. A test replaces it before activation, and it receives the spec being
     * activated.
     */
    var onActivate: (AbilitySpec<*>) -> List<AbilityTask> = { emptyList() }

    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        // Each returned task is handed to readyForActivation in list order.
        onActivate(spec).forEach { readyForActivation(it) }
    }
}

class AbilitySystemTest {
    private val level = MinecraftServer().overworld()
    private val host = TestAbilityHost(level).also {
        it.abilitySystemComponent = AbilitySystemComponent(it, level)
        level.addFreshEntity(it)
    }
    private val asc get() = host.abilitySystemComponent
    private val probeType = AbilityTypeManager.register(ResourceLocation.fromNamespaceAndPath("test", "probe")) { ProbeAbility() }

    @Test
    fun jumpIsGrantedActivatedHoldsItsTagAndEndsOnLanding() {
        @Suppress("UNCHECKED_CAST")
        val spec = asc.grantAbility(AbilityTypeManager.getAbilityType(JumpAbility.ID)!!)
        val phases = mutableListOf<AbilityLifecyclePhase>()
        asc.registerLifecycleListener { phases += it.phase }
        host.setOnGround(true)
        assertTrue(asc.tryActivateAbility(spec.getHandle()))
        assertTrue(spec.isActive)
        assertTrue(spec.dynamicTags.has(JumpAbility.TAG_JUMPING))
        assertEquals(JumpAbility.JUMP_VELOCITY, host.deltaMovement.y)
        // tryActivateAbility returns false for a spec that is already active.
        assertFalse(asc.tryActivateAbility(spec.getHandle()), "a running ability is not activated twice")

        // Five airborne ticks keep the jump running. After landing, MIN_AIR_TICKS more ticks end
        // it and remove TAG_JUMPING.
        host.setOnGround(false)
        repeat(5) { asc.tick() }
        assertTrue(spec.isActive, "still in the air")
        host.setOnGround(true)
        repeat(JumpAbility.MIN_AIR_TICKS) { asc.tick() }
        assertFalse(spec.isActive)
        assertFalse(spec.dynamicTags.has(JumpAbility.TAG_JUMPING))
        // One activation records these three phases in order, with COMMITTED between activation
        // and end.
        assertEquals(listOf(AbilityLifecyclePhase.ACTIVATED, AbilityLifecyclePhase.COMMITTED, AbilityLifecyclePhase.ENDED), phases)
    }

    @Test
    fun scopedTagsLastUntilTheAbilityEndsAndBlockedTagsRefuseActivation() {
        val spec = asc.grantAbility(probeType)
        val locked = GameplayTag("state.movement.locked")
        spec.ability.onActivate = { listOf(AddLooseTagScopedTask(it, setOf(locked))) }
        assertTrue(asc.tryActivateAbility(spec.getHandle()))
        assertTrue(locked in asc.allGameplayTags())
        // Cancelling by the parent tag ability reaches the probe ability. The call returns how
        // many abilities it cancelled, here 1, and the scoped tag is removed with the ability.
        assertEquals(1, asc.cancelAbilitiesWithTag(GameplayTag("ability")))
        assertFalse(spec.isActive)
        assertFalse(locked in asc.allGameplayTags())

        // While ability.probe is blocked, activation is refused. Removing the block allows it
        // again.
        asc.addBlockedAbilityTag(GameplayTag("ability.probe"))
        assertFalse(asc.tryActivateAbility(spec.getHandle()))
        asc.removeBlockedAbilityTag(GameplayTag("ability.probe"))
        assertTrue(asc.tryActivateAbility(spec.getHandle()))
    }

    @Test
    fun gameplayEventsReachListenersOfTheirParentTagsOnly() {
        val spec = asc.grantAbility(probeType)
        val results = mutableListOf<AbilityTaskResult>()
        spec.ability.onActivate = {
            listOf(WaitGameplayEventAbilityTask(it, GameplayTag("combo.window"), oneTriggered = false) { r -> results += r })
        }
        asc.tryActivateAbility(spec.getHandle())
        // combo.window.open is a child of combo.window, and combo.window matches itself.
        // combo.windowed only shares a string prefix, so two of the three events reach the task.
        asc.handleGameplayEvent(AbilityEvent(GameplayTag("combo.window.open"), "payload"))
        asc.handleGameplayEvent(AbilityEvent(GameplayTag("combo.windowed")))
        asc.handleGameplayEvent(AbilityEvent(GameplayTag("combo.window")))
        assertEquals(2, results.size)
        // The task's result payload is the whole AbilityEvent, including its payload string.
        assertEquals(AbilityEvent(GameplayTag("combo.window.open"), "payload"), results.first().payload)

        // Ending the ability removes its event listener, so later matching events are not
        // recorded.
        spec.endAbility(spec.ability)
        asc.handleGameplayEvent(AbilityEvent(GameplayTag("combo.window")))
        assertEquals(2, results.size, "an ended ability's listeners are gone")
    }

    @Test
    fun effectsChangeAttributesStackExpireAndRespectImmunity() {
        val health = AbilityAttributeId("health")
        val spec = asc.grantAbility(probeType)
        val results = mutableListOf<AbilityTaskResult>()
        // The heal raises health to 10, which also meets the threshold task's greater-or-equal 10.
        // Both tasks therefore complete during activation.
        val instant = GameplayEffectSpec("heal", mapOf(health to 10.0))
        spec.ability.onActivate = {
            listOf(
                WaitAttributeThresholdTask(it, health, AttributeComparison.GREATER_OR_EQUAL, 10.0) { r -> results += r },
                ApplyGameplayEffectTask(it, instant) { r -> results += r },
            )
        }
        asc.tryActivateAbility(spec.getHandle())
        assertEquals(10.0, asc.getAttribute(health))
        assertEquals(2, results.size)
        assertTrue(results.all { it.isCompleted })

        val events = mutableListOf<GameplayEffectEvent>()
        asc.registerEffectListener { events += it }
        // The buff adds 5 per stack, lasts three ticks and caps at two stacks. The three
        // applications give 15, then 20, then stay at 20, and after three ticks health falls back
        // to 10.
        val buff = GameplayEffectSpec("buff", mapOf(health to 5.0), durationTicks = 3, maxStacks = 2)
        val first = asc.applyGameplayEffect(buff)
        asc.applyGameplayEffect(buff)
        asc.applyGameplayEffect(buff)
        assertEquals(20.0, asc.getAttribute(health), "two stacks at most")
        repeat(3) { asc.tick() }
        assertEquals(10.0, asc.getAttribute(health))
        // The capped third application adds no event, so a single STACK_CHANGED sits between
        // APPLIED and REMOVED. The removal carries the handle of the first application.
        assertEquals(
            listOf(GameplayEffectEventType.APPLIED, GameplayEffectEventType.STACK_CHANGED, GameplayEffectEventType.REMOVED),
            events.map { it.type },
        )
        assertEquals(first, events.last().handle)

        // The owned tag state.immune.fire falls under the effect's immunity tag state.immune. The
        // effect is refused with GameplayEffectHandle.NONE and a BLOCKED_IMMUNITY event.
        asc.addLooseTag(GameplayTag("state.immune.fire"))
        assertEquals(GameplayEffectHandle.NONE, asc.applyGameplayEffect(GameplayEffectSpec("burn", immunityTags = setOf(GameplayTag("state.immune")))))
        assertEquals(GameplayEffectEventType.BLOCKED_IMMUNITY, events.last().type)
    }
}
