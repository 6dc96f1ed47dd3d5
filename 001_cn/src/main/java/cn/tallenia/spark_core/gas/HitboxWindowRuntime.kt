package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionContact
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionObjectType
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.WindowRole

// 各判定框角色所在的碰撞组位
fun hitboxCollisionGroup(role: WindowRole): Int = when (role) {
    // These group bits equal the mask bits for ATTACK_BOX, DEFENSE_BOX and COLLISION_BOX in
    // hitboxCollisionMask.
    WindowRole.ATTACK -> 16
    WindowRole.DEFENSE -> 32
    WindowRole.COLLISION -> 64
}

/**
 * Default masks: attack gets 4|16|32|64 = 116; defense gets 16, plus 64 added below, = 80.
 */
fun hitboxCollisionMask(role: WindowRole): Int = hitboxCollisionMask(
    role,
    when (role) {
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    },
)

fun hitboxCollisionMask(role: WindowRole, detectedObjectTypes: Set<CollisionObjectType>): Int {
    // 防御框总是额外检测碰撞框
    val effectiveTypes = when (role) {
        WindowRole.ATTACK -> detectedObjectTypes
        WindowRole.DEFENSE -> detectedObjectTypes + CollisionObjectType.COLLISION_BOX
        WindowRole.COLLISION -> detectedObjectTypes
    }
    // An empty set gives mask 0 for attack and collision roles; defense still gets 64.
    return effectiveTypes.fold(0) { mask, type ->
        mask or when (type) {
            CollisionObjectType.BODY -> 4
            CollisionObjectType.ATTACK_BOX -> 16
            CollisionObjectType.DEFENSE_BOX -> 32
            CollisionObjectType.COLLISION_BOX -> 64
        }
    }
}

/**
 * Only attack-on-body and defense-on-attack-box settle; collision windows never do.
 */
fun isHitboxSettlementContact(role: WindowRole, objectType: CollisionObjectType): Boolean = when (role) {
    WindowRole.ATTACK -> objectType == CollisionObjectType.BODY
    WindowRole.DEFENSE -> objectType == CollisionObjectType.ATTACK_BOX
    WindowRole.COLLISION -> false
}

/**
 * Hides a contact only when a non-defense observer meets a defense box whose target has no volume.
 */
fun isHitboxContactVisibleToObserver(
    observerRole: WindowRole,
    objectType: CollisionObjectType,
    targetNoVolume: Boolean,
): Boolean =
    observerRole == WindowRole.DEFENSE
        || objectType != CollisionObjectType.DEFENSE_BOX
        || !targetNoVolume

fun shouldSuppressBodyForNoVolumeDefense(observerRole: WindowRole, hasNoVolumeDefenseContact: Boolean): Boolean =
    observerRole != WindowRole.DEFENSE && hasNoVolumeDefenseContact

/**
 * An attack sample is dispatched when it only observed a defense box, even with nothing accepted.
 */
fun shouldDispatchHitboxSample(
    role: WindowRole?,
    acceptedContacts: List<CollisionContact>,
    observedContacts: List<CollisionContact>,
): Boolean =
    acceptedContacts.isNotEmpty()
        || (role == WindowRole.ATTACK && observedContacts.any { it.objectType == CollisionObjectType.DEFENSE_BOX })

fun observedHitboxContactKey(contact: CollisionContact): ObservedHitboxContactKey = ObservedHitboxContactKey(
    contact.entityId,
    contact.objectType,
    contact.targetWindow?.scopeId,
    contact.targetWindow?.windowId,
)

// 攻击框只按实体区分接触，其余角色还区分目标窗口
fun hitboxContactKey(
    role: WindowRole,
    entityId: Int,
    targetScopeId: String?,
    targetWindowId: String?,
): HitboxContactKey =
    if (role == WindowRole.ATTACK) HitboxContactKey(entityId)
    else HitboxContactKey(entityId, targetScopeId, targetWindowId)

/**
 * Set.add returns false for a key already seen, so each key is accepted once. The shouldConsider
 * variants check without recording.
 */
fun acceptsHitboxContact(
    hitEachContactOnce: Boolean,
    seenContacts: MutableSet<HitboxContactKey>,
    contact: HitboxContactKey,
): Boolean = !hitEachContactOnce || seenContacts.add(contact)

fun shouldConsiderHitboxContact(
    hitEachContactOnce: Boolean,
    seenContacts: Set<HitboxContactKey>,
    contact: HitboxContactKey,
): Boolean = !hitEachContactOnce || contact !in seenContacts

fun acceptsHitboxTarget(hitEachTargetOnce: Boolean, seenTargetIds: MutableSet<Int>, entityId: Int): Boolean =
    !hitEachTargetOnce || seenTargetIds.add(entityId)

fun shouldConsiderHitboxTarget(hitEachTargetOnce: Boolean, seenTargetIds: Set<Int>, entityId: Int): Boolean =
    !hitEachTargetOnce || entityId !in seenTargetIds
