package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.event.AttackHitboxContactEvent
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge

internal object HitboxWindowRuntime {
    /**
     * Boolean.getBoolean reads this JVM system property on each call and is true only for the
     * value "true", ignoring case.
     */
    private const val CUSTOM_FIELD_LOG_FLAG: String = "spark_core.hitbox_field_trace"

    private val logger = SparkCore.logger("HitboxWindow")

    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    private fun consumePendingHits(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>,
    ): SampleResult {
        // The unfiltered list feeds collectedObservedContacts below, so the cumulative observed
        // set also holds contacts this observer's role would hide.
        val internalObservedCandidates = collectCollisionCandidates(owner, key, state, from, to, attachedSamples)
        val observedCandidates = internalObservedCandidates
            .filter { isHitboxContactVisibleToObserver(state.config.role, it.objectType, it.targetNoVolume) }
        val rawCandidates = selectTargetEntities(state, observedCandidates, to)
        // acceptsTarget runs after target selection, so a candidate that selection already dropped
        // is never offered to the state.
        val accepted = rawCandidates.filter { state.acceptsTarget(it) }
        val acceptedContacts = accepted.map { it.toContact() }
        val observedContacts = observedCandidates.map { it.toContact() }
        val internalObservedContacts = internalObservedCandidates.map { it.toContact() }
        for (contact in acceptedContacts) {
            // The key covers role, entity and target window, so a repeat contact with the same
            // window overwrites the earlier entry and the collected count does not grow.
            state.collectedContacts[
                hitboxContactKey(
                    state.config.role,
                    contact.entityId,
                    contact.targetWindow?.scopeId,
                    contact.targetWindow?.windowId
                )
            ] = contact
        }
        for (contact in internalObservedContacts) {
            state.collectedObservedContacts[observedHitboxContactKey(contact)] = contact
        }
        // Keeps only BODY candidates, since the double negative drops every other object type. Box
        // contacts count toward hit_count but never become entity targets.
        val acceptedTargets = accepted
            .filterNot { it.objectType != CollisionObjectType.BODY }
            .map { AbilityTargetData.EntityTarget(it.entity) to it.source }
        for (target in acceptedTargets) {
            state.collectedTargets[target.first.entityId] = target.first
        }
        val acceptedSelectedTargets = acceptedTargets.map { it.first }
        // Entities no longer in the level are dropped, so "targets" can be shorter than
        // "entity_ids".
        val acceptedTargetEntities = acceptedSelectedTargets.mapNotNull { owner.level().getEntity(it.entityId) }
        val acceptedContactEntities = acceptedContacts.mapNotNull { owner.level().getEntity(it.entityId) }
        val collectedEntities = state.collectedTargets.values.mapNotNull { owner.level().getEntity(it.entityId) }
        // Server side with custom fields and the trace property set: log each target once and post the contact event.
        if (!owner.level().isClientSide &&
            state.config.customFields.isNotEmpty() &&
            java.lang.Boolean.getBoolean(CUSTOM_FIELD_LOG_FLAG)
        ) {
            for (entity in acceptedContactEntities) {
                // add returns true only for an id not yet logged in this window state, so each
                // target is logged once. The event below is still posted on every sample that
                // contacts it.
                if (state.loggedCustomFieldTargetIds.add(entity.id)) {
                    logger.info(
                        "[CombatHitboxFields] accepted attacker={} target={} scope={} window={} fields={}",
                        owner.id,
                        entity.id,
                        key.scopeId,
                        key.windowId,
                        state.config.customFields,
                    )
                }
                // Measures only the synchronous event post, so a slow listener shows up in
                // logSlowContactEvent.
                val eventStart = System.nanoTime()
                NeoForge.EVENT_BUS.post(
                    AttackHitboxContactEvent(
                        owner,
                        entity,
                        state.config.customFields,
                    )
                )
                state.logSlowContactEvent(owner, entity, key, System.nanoTime() - eventStart)
            }
        }
        // Unprefixed keys describe this sample only. The "collected_" keys hold everything
        // gathered since the window state began.
        state.lastPayload = mapOf(
            "target_data" to AbilityTargetData.EntityList(acceptedSelectedTargets),
            "targets" to acceptedTargetEntities,
            "entity_ids" to acceptedSelectedTargets.map { it.entityId },
            "hit_sources" to accepted.associate { it.entity.id to it.source.logName },
            "hit_count" to acceptedContacts.size,
            "body_hit_count" to acceptedSelectedTargets.size,
            "collision_contacts" to acceptedContacts.map { it.toPayload() },
            "collision_entity_ids" to acceptedContacts.map { it.entityId },
            "observed_collision_contacts" to observedContacts.map { it.toPayload() },
            "observed_collision_entity_ids" to observedContacts.map { it.entityId },
            "collected_observed_collision_contacts" to state.collectedObservedContacts.values.map { it.toPayload() },
            "collected_observed_collision_entity_ids" to state.collectedObservedContacts.values.map { it.entityId },
            "collected_target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
            "collected_targets" to collectedEntities,
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map { it.toPayload() },
            "collected_collision_entity_ids" to state.collectedContacts.values.map { it.entityId },
            "position" to to,
            "previous_position" to from,
            "window_id" to key.windowId,
            "scope_id" to key.scopeId,
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields,
        )
        return SampleResult(
            key,
            state.lastPayload,
            acceptedContacts,
            state.collectedContacts.values.toList(),
            observedContacts,
        )
    }
}
