package cn.tallenia.spark_core.gas

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {

    private val windows = ConcurrentHashMap<WindowKey, WindowState>()

    enum class WindowRole { ATTACK, DEFENSE, COLLISION }

    /**
     * priority sets the candidate order: a higher value is handled first.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds")
    }

    private fun collectCollisionCandidates(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<TargetCandidate> {
        // The queue is drained before anything else, so every pending contact is used at most
        // once, even when the candidate is later filtered out.
        val pendingContacts = state.drainContacts()
        val attackBounds = hitboxSampleBounds(owner, state, from, to,attachedSamples)
        val synchronousDefenseCandidates = synchronousDefenseCandidates(owner, key, state, attackBounds)
        // These ids come from both queued contacts and synchronous defense overlaps, so body hits
        // on those entities can be suppressed below.
        val noVolumeDefenseEntityIds = state.activeNoVolumeDefenseEntityIds(pendingContacts, synchronousDefenseCandidates)
        val physicsCandidates = pendingContacts
            .mapNotNull { pending ->
                owner.level().getEntity(pending.entityId)?.let {
                    TargetCandidate(it, TargetSource.PHYSICS_CONTACT, pending.objectType, pending.targetWindow, pending.targetNoVolume, pending.position, pending.targetFields)
                }
            }
            .filter { state.acceptsObjectType(it.objectType) && isValidTarget(owner, state, it.entity) }
        // Body candidates come from entity bounds, not physics contacts, and are only built when
        // the window accepts BODY.
        val bodyCandidates = if (state.acceptsObjectType(CollisionObjectType.BODY)) {
            vanillaCandidateEntities(owner, state, from, to, attachedSamples)
                .map {
                    TargetCandidate(
                        entity = it,
                        source = TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS,
                        objectType = CollisionObjectType.BODY,
                        targetWindow = null,
                        targetNoVolume = false,
                        position = it.boundingBox.center,
                        targetFields = emptyMap()
                    )
                }
                .filterNot { shouldSuppressBodyForNoVolumeDefense(state.config.role, it.entity.id in noVolumeDefenseEntityIds) }
        } else {
            emptyList()
        }
        // Physics contacts come first, so when the same entity, object type and target window turn
        // up from several sources, distinctBy keeps the physics entry. Higher-priority object
        // types sort first (COLLISION_BOX, then DEFENSE_BOX, ATTACK_BOX, BODY), and within one
        // priority the candidate nearest to `to` comes first.
        return (physicsCandidates + synchronousDefenseCandidates + bodyCandidates)
            .distinctBy { Triple(it.entity.id, it.objectType, it.targetWindow?.scopeId to it.targetWindow?.windowId) }
            .sortedWith(compareByDescending<TargetCandidate> { it.objectType.priority }.thenBy { it.position.distanceToSqr(to) })
    }

    private fun selectTargetEntities(
        state: WindowState,
        observedCandidates: List<TargetCandidate>,
        to: Vec3
    ): List<TargetCandidate> {
        // A maxTargets of zero or below is treated as 1, so selection can still pick a target.
        val limit = state.config.maxTargets.coerceAtLeast(1)
        val selected = ArrayList<TargetCandidate>(limit)
        val selectedKeys = LinkedHashSet<HitboxContactKey>()
        val settlementCandidates = observedCandidates.filter { isHitboxSettlementContact(state.config.role, it.objectType) }

        // Physics and synchronous-defense contacts fill the limit first. Entity-bounds hits only
        // get the leftover slots, and only for ATTACK windows.
        val physicsCandidates = settlementCandidates
            .asSequence()
            .filter { it.source == TargetSource.PHYSICS_CONTACT || it.source == TargetSource.SYNCHRONOUS_DEFENSE_QUERY }
            .sortedBy { it.position.distanceToSqr(to) }
            .toList()
        selectTargetEntitiesAddCandidates(state, selectedKeys, selected, limit, physicsCandidates)

        if (state.config.role == WindowRole.ATTACK && selected.size < limit) {
            val attackBoxCandidates = settlementCandidates
                .filter { it.source == TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS }
                .sortedBy { it.position.distanceToSqr(to) }
            selectTargetEntitiesAddCandidates(state, selectedKeys, selected, limit, attackBoxCandidates)
        }

        return selected
    }

    private fun synchronousDefenseCandidates(
        owner: Entity,
        attackKey: WindowKey,
        attackState: WindowState,
        attackBounds: List<SensorBounds>
    ): List<TargetCandidate> {
        if (attackState.config.role != WindowRole.ATTACK || attackBounds.isEmpty()) return emptyList()

        return windows.entries.mapNotNull { (defenseKey, defenseState) ->
            if (defenseKey == attackKey || defenseState.config.role != WindowRole.DEFENSE) return@mapNotNull null
            if (defenseState.dimension != attackState.dimension) return@mapNotNull null

            val defenseEntity = defenseState.ownerEntity()
            if (defenseEntity.level() != owner.level() || !isValidTarget(owner, attackState, defenseEntity)) return@mapNotNull null

            val defenseBounds = defenseState.synchronousBounds()
            // Only the first overlapping pair is kept, and its center becomes the contact
            // position. With no overlap the defense window yields no candidate.
            val overlap = attackBounds.firstNotNullOfOrNull { attackBound ->
                defenseBounds.firstOrNull { defenseBound -> intersectsSensorBounds(attackBound, defenseBound) }
            } ?: return@mapNotNull null

            // The defense window also records the attack as a contact on its side.
            defenseState.enqueueContact(
                PendingContact(
                    entityId = owner.id,
                    objectType = CollisionObjectType.ATTACK_BOX,
                    targetWindow = attackKey,
                    targetNoVolume = attackState.config.noVolume,
                    position = overlap.center,
                    targetFields = attackState.config.customFields
                )
            )

            TargetCandidate(
                entity = defenseEntity,
                source = TargetSource.SYNCHRONOUS_DEFENSE_QUERY,
                objectType = CollisionObjectType.DEFENSE_BOX,
                targetWindow = defenseKey,
                targetNoVolume = defenseState.config.noVolume,
                position = overlap.center,
                targetFields = defenseState.config.customFields
            )
        }
    }

    private fun hitboxSampleBounds(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<SensorBounds> {
        if (state.isAttachedToNotifySource()) {
            // An empty attached sample list counts as absent and falls back to the pose bounds.
            return attachedSamples?.takeIf { it.isNotEmpty() } ?: state.queryPoseBounds()
        }

        // The search box covers the move from `from` to `to`. Half extents are half of each box
        // dimension, so a box 2 wide along X has a halfExtents.x of 1.0.
        val segmentBounds = state.searchBounds(owner, from, to)
        return listOf(
            SensorBounds(
                box = segmentBounds,
                center = segmentBounds.center,
                halfExtents = Vec3(
                    (segmentBounds.maxX - segmentBounds.minX) * 0.5,
                    (segmentBounds.maxY - segmentBounds.minY) * 0.5,
                    (segmentBounds.maxZ - segmentBounds.minZ) * 0.5
                ),
                null
            )
        )
    }

}
