/*
 * Tests hitbox windows in four cases. A bone window task picks targets in a box and passes them to
 * a damage task, and a default window is sampled on its owner's tick. An attack window that
 * detects only bodies still hits through a defense window. Pure helpers derive collision masks,
 * settlement, visibility and hit-once contact keys. Windows are addressed by keys from
 * HitboxWindowRuntime.key, built from an owner, a scope string and an optional tag. They are
 * opened, sampled and read back through that key.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionObjectType
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.WindowRole
import cn.tallenia.spark_core.gas.tasks.AbilityTaskResult
import cn.tallenia.spark_core.gas.tasks.ApplyDamageEffectTask
import cn.tallenia.spark_core.gas.tasks.BoneHitboxWindowTask
import cn.tallenia.spark_core.gas.tasks.OpenHitboxWindowTask
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HitboxWindowTest {
    private val level = MinecraftServer().overworld()
    /**
     * Each host gets its own component and stands on the x axis at the given x, so the tests
     * arrange hits by distance along x.
     */
    private fun host(x: Double) = TestAbilityHost(level).also {
        it.abilitySystemComponent = AbilitySystemComponent(it, level)
        it.setPos(x, 0.0, 0.0)
        level.addFreshEntity(it)
    }

    @Test
    fun boneWindowFindsTheTargetInItsBoxAndTheAbilityHitsIt() {
        // The box centre is the attacker's position plus (1.5, 0.9, 0), with half extents of 1, so
        // it spans x 0.5 to 2.5. The target at 1.5 falls inside and the bystander at 6 does not.
        val attacker = host(0.0)
        val target = host(1.5)
        val bystander = host(6.0)
        val probe = AbilityTypeManager.register(ResourceLocation.fromNamespaceAndPath("test", "slash")) { ProbeAbility() }
        val spec = attacker.abilitySystemComponent.grantAbility(probe)
        val results = mutableListOf<AbilityTaskResult>()
        spec.ability.onActivate = { s ->
            listOf(
                BoneHitboxWindowTask(
                    s, GameplayTag("ability.attack.hit_window.open"), "blade", durationTicks = 2, radius = 0.5,
                    halfExtents = Vec3(1.0, 1.0, 1.0), livingOnly = true, includeOwner = false, maxTargets = 4, hitOnce = true,
                    positionProvider = { attacker.position().add(1.5, 0.9, 0.0) },
                ) { result ->
                    results += result
                    // The payload's entity_ids are turned back into living entities. A 4-point
                    // damage task is then started from inside the window's callback.
                    @Suppress("UNCHECKED_CAST")
                    val ids = (result.payload as Map<String, Any?>)["entity_ids"] as List<Int>
                    val victims = ids.mapNotNull { level.getEntity(it) as? LivingEntity }
                    s.startTask(ApplyDamageEffectTask(s, victims, 4f) { results += it })
                },
            )
        }
        val before = target.health
        assertTrue(attacker.abilitySystemComponent.tryActivateAbility(spec.getHandle()))
        assertTrue(GameplayTag("ability.attack.hit_window.open") in attacker.abilitySystemComponent.allGameplayTags())
        // Two ticks match durationTicks = 2, after which the window closes and its tag is removed.
        repeat(2) { attacker.abilitySystemComponent.tick() }

        @Suppress("UNCHECKED_CAST")
        val payload = results.first().payload as Map<String, Any?>
        // The first result is the window's, because the callback adds it before starting the
        // damage task.
        assertEquals(listOf(target.id), payload["entity_ids"])
        assertEquals(before - 4f, target.health)
        assertEquals(bystander.maxHealth, bystander.health)
        assertFalse(GameplayTag("ability.attack.hit_window.open") in attacker.abilitySystemComponent.allGameplayTags())
    }

    @Test
    fun aWindowWithTheDefaultConfigIsSampledOnItsOwnersTick() {
        val attacker = host(20.0)
        val target = host(20.5)
        val probe = AbilityTypeManager.register(ResourceLocation.fromNamespaceAndPath("test", "open_window")) { ProbeAbility() }
        val spec = attacker.abilitySystemComponent.grantAbility(probe)
        spec.ability.onActivate = { listOf(OpenHitboxWindowTask(it, null, durationTicks = 5) {}) }
        assertTrue(attacker.abilitySystemComponent.tryActivateAbility(spec.getHandle()))
        // The owner's state tree ticks its windows once per tick; the default config takes every target.
        HitboxWindowRuntime.tickOwner(attacker)
        // The key matches the one the task uses: the scope is ability: plus the handle id, with no
        // tag.
        val key = HitboxWindowRuntime.key(attacker, "ability:${spec.getHandle().id}", null)
        // The target 0.5 away is the only entry, so the owner is not in the list.
        assertEquals(listOf(target.id), HitboxWindowRuntime.snapshot(key)!!.payload["entity_ids"])
    }

    @Test
    fun anAttackWindowThatDetectsOnlyBodiesIsNotStoppedByADefenseWindow() {
        val attacker = host(40.0)
        val target = host(41.5)
        val parry = HitboxWindowRuntime.key(target, "parry", null)
        // The target opens a no-volume defense window before the attack is sampled.
        assertTrue(HitboxWindowRuntime.open(target, parry, HitboxWindowRuntime.WindowConfig(role = WindowRole.DEFENSE, noVolume = true)))
        val slash = HitboxWindowRuntime.key(attacker, "slash", null)
        val bodiesOnly = HitboxWindowRuntime.WindowConfig(shape = Vec3(4.0, 2.0, 4.0), detectedObjectTypes = setOf(CollisionObjectType.BODY))
        assertTrue(HitboxWindowRuntime.open(attacker, slash, bodiesOnly))
        // Sampling from and to the same point still covers the given shape. The target's body is
        // reported despite its defense window.
        val result = HitboxWindowRuntime.sample(attacker, slash, attacker.position(), attacker.position())!!
        assertEquals(listOf(target.id), result.payload["entity_ids"])
    }

    @Test
    fun rolesDecideMasksSettlementAndVisibility() {
        // Masks are compared as exact bit unions, so a change to any role's bits fails here. With
        // an empty set, the defense mask keeps only the bit that the message calls always present.
        assertEquals(16 or 32 or 64 or 4, hitboxCollisionMask(WindowRole.ATTACK))
        assertEquals(16 or 64, hitboxCollisionMask(WindowRole.DEFENSE), "defense sees attack boxes, and always collision boxes")
        assertEquals(64, hitboxCollisionMask(WindowRole.DEFENSE, emptySet()))
        // A body contact settles for an attack window but not for a collision window.
        assertTrue(isHitboxSettlementContact(WindowRole.ATTACK, CollisionObjectType.BODY))
        assertFalse(isHitboxSettlementContact(WindowRole.COLLISION, CollisionObjectType.BODY))
        // With a no-volume target, a defense box contact is hidden from an attack observer and
        // shown to a defense observer.
        assertFalse(isHitboxContactVisibleToObserver(WindowRole.ATTACK, CollisionObjectType.DEFENSE_BOX, targetNoVolume = true))
        assertTrue(isHitboxContactVisibleToObserver(WindowRole.DEFENSE, CollisionObjectType.DEFENSE_BOX, targetNoVolume = true))
    }

    @Test
    fun hitOnceAcceptsEachContactKeyOnlyOnce() {
        val seen = mutableSetOf<HitboxContactKey>()
        // Attack keys depend only on the role and the entity id, so a different scope and last
        // argument give an equal key. Defense keys keep the last argument.
        val key = hitboxContactKey(WindowRole.ATTACK, 7, "scope", "a")
        assertEquals(key, hitboxContactKey(WindowRole.ATTACK, 7, "other", "b"), "attack windows key contacts by entity only")
        // With hitOnce true, the first accept records the key in seen and a repeat is refused.
        // With hitOnce false, the same key is accepted again.
        assertTrue(acceptsHitboxContact(true, seen, key))
        assertFalse(acceptsHitboxContact(true, seen, key))
        assertTrue(acceptsHitboxContact(false, seen, key))
        assertTrue(hitboxContactKey(WindowRole.DEFENSE, 7, "s", "a") != hitboxContactKey(WindowRole.DEFENSE, 7, "s", "b"))
    }
}
