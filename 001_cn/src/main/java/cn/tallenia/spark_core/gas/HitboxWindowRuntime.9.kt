package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.util.math.toQuaternionf
import com.jme3.math.Quaternion
import java.util.function.Consumer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

object HitboxWindowRuntime {

    /**
     * payloadName is the string written into payloads; priority orders types, lowest for BODY.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

    data class SampleResult(
        val key: WindowKey,
        val payload: Map<String, Any>,
        val acceptedContacts: List<CollisionContact> = emptyList(),
        val collectedContacts: List<CollisionContact> = emptyList(),
        val observedContacts: List<CollisionContact> = emptyList()
    ) {
        /**
         * Reads the "target_data" payload entry; if that key is absent or holds anything other
         * than an EntityList, the result is an empty list, never null.
         */
        val acceptedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()

        /**
         * Same rule as acceptedTargets, but reads "collected_target_data", so collected and
         * accepted targets can differ.
         */
        val collectedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["collected_target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()
    }

    data class SensorBounds(
        val box: AABB,
        val center: Vec3,
        val half: Vec3,
        val rotation: Quaternion?
    ) {
        fun toPoseSample(): HitboxPoseSample {
            return HitboxPoseSample(
                center,
                half,
                rotation?.toQuaternionf() ?: Quaternionf()
            )
        }
    }

    private data class TargetCandidate(
        val entity: Entity,
        val source: TargetSource,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>
    ) {
        fun contactKey(role: WindowRole): HitboxContactKey {
            // Targets without a window pass null scope and window ids, so contacts on the same
            // entity from the same role share one key.
            return hitboxContactKey(role, entity.id, targetWindow?.scopeId, targetWindow?.windowId)
        }

        fun toContact(): CollisionContact {
            return CollisionContact(entity.id, objectType, targetWindow, position, targetFields)
        }
    }

    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds")
    }

    data class WindowCallbacks(
        val onHit: Consumer<SampleResult>? = null
    )

}
