package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.SupportContactData
import cn.tallenia.spark_core.animation.parallel_graph.data.SupportGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/**
 * Reads the first support parameter present among three keys, in that order; returns null when
 * none is set or its value is neither typed data nor a map.
 */
fun resolvePelvisTypedSupportGeometry(context: GraphContext): PelvisTypedSupportGeometry? {
    val raw = context.getGraphParameter("spark.locomotion.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.stability")
        ?: return null
    val support = when (raw) {
        is SupportGeometryData -> raw
        is Map<*, *> -> supportGeometryFromMap(raw)
        else -> return null
    }
    // Linked collections keep contacts in their input order; a repeated effector id keeps its
    // first position in the set but its last position and normal in the maps.
    val groundedIds = linkedSetOf<String>()
    val contacts = linkedMapOf<String, Vec3>()
    val normals = linkedMapOf<String, Vec3>()
    support.contacts.forEach { contact ->
        val effectorId = contact.effectorId.trim().lowercase().takeIf { it.isNotBlank() } ?: return@forEach
        if (!contact.grounded) return@forEach
        groundedIds += effectorId
        contacts[effectorId] = contact.position
        contact.normal?.let { normals[effectorId] = it }
    }
    return PelvisTypedSupportGeometry(
        groundedEffectorIds = groundedIds,
        contactByEffectorId = contacts,
        normalByEffectorId = normals,
        stabilityState = support.stabilityState,
        stabilityReason = support.stabilityReason,
        allowsPelvisVerticalOffset = !support.verticalOwner.equals("host", ignoreCase = true)
    )
}

/**
 * Accepts snake_case, camelCase and short aliases for each field; contacts without a readable
 * position are skipped, and a missing grounded flag counts as grounded.
 */
private fun supportGeometryFromMap(raw: Map<*, *>): SupportGeometryData {
    val contacts = (raw["contacts"] as? List<*>)
        ?.mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            val position = UpdateNodeSupport.coerceVec3OrNull(map["position"] ?: map["point"] ?: map["world"]) ?: return@mapNotNull null
            SupportContactData(
                effectorId = (map["effector_id"] ?: map["effectorId"] ?: map["id"])?.toString().orEmpty(),
                position = position,
                normal = UpdateNodeSupport.coerceVec3OrNull(map["normal"] ?: map["normal_world"] ?: map["normalWorld"]),
                grounded = UpdateNodeSupport.coerceBoolean(map["grounded"], true),
                weight = UpdateNodeSupport.coerceFloat(map["weight"], 1.0f)
            )
        }
        ?: emptyList()
    return SupportGeometryData(
        contacts = contacts,
        stabilityState = (raw["stability_state"] ?: raw["stabilityState"] ?: raw["state"])?.toString() ?: "unknown",
        stabilityReason = (raw["stability_reason"] ?: raw["stabilityReason"] ?: raw["reason"])?.toString().orEmpty(),
        verticalOwner = (raw["vertical_owner"] ?: raw["verticalOwner"])?.toString() ?: "pelvis"
    )
}
