/*
 * Converts ability target data to and from loose payloads made of maps, lists, numbers and
 * strings. normalize and toMap turn targets, entities, Vec3 and BlockPos into string-keyed maps
 * tagged with a "type" key, with coordinates as x/y/z maps. fromPayload reverses this through
 * fromMap, and falls back to searching envelope keys when the type tag is absent or unknown.
 * entityIds pulls only the entity ids, from either typed targets or payload maps.
 */
package cn.tallenia.spark_core.gas

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.UUID

object AbilityTargetDataPayloads {
    /**
     * Converts recursively, so maps and lists nested at any depth have their target values
     * replaced too. Map keys are kept as they are, and values of other types pass through
     * unchanged.
     */
    fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is AbilityTargetData -> toMap(value)
        is Entity -> toMap(AbilityTargetData.EntityTarget(value))
        is Vec3 -> vec3(value)
        is BlockPos -> blockPos(value)
        is Map<*, *> -> value.entries.associate { it.key to normalize(it.value) }
        is Iterable<*> -> value.map { normalize(it) }
        else -> value
    }

    /**
     * For entity_list, the ids go into both the nested "targets" maps and the flat "entity_ids"
     * list. "uuids" drops null uuids, so with three targets where one has no uuid it holds two
     * strings while "entity_ids" holds three.
     */
    fun toMap(data: AbilityTargetData): Map<String, Any?> = when (data) {
        is AbilityTargetData.EntityTarget -> mapOf(
            "type" to "entity",
            "entity_id" to data.entityId,
            "uuid" to data.uuid?.toString()
        )
        is AbilityTargetData.EntityList -> mapOf(
            "type" to "entity_list",
            "targets" to data.targets.map { toMap(it) },
            "entity_ids" to data.targets.map { it.entityId },
            "uuids" to data.targets.mapNotNull { it.uuid?.toString() }
        )
        is AbilityTargetData.BlockTarget -> mapOf(
            "type" to "block",
            "block" to blockPos(data.pos)
        )
        is AbilityTargetData.LocationTarget -> mapOf(
            "type" to "location",
            "position" to vec3(data.position)
        )
        is AbilityTargetData.DirectionTarget -> mapOf(
            "type" to "direction",
            "origin" to vec3(data.origin),
            "direction" to vec3(data.direction)
        )
        is AbilityTargetData.HitTarget -> mapOf(
            "type" to "hit",
            "entity" to data.entity?.let { toMap(it) },
            "block" to data.block?.let { blockPos(it) },
            "position" to vec3(data.position),
            "normal" to vec3(data.normal)
        )
    }

    /**
     * An Iterable keeps only the elements that resolve to EntityTarget, and yields null rather
     * than an empty EntityList when none do.
     */
    fun fromPayload(value: Any?): AbilityTargetData? = when (value) {
        null -> null
        is AbilityTargetData -> value
        is Entity -> AbilityTargetData.EntityTarget(value)
        is Vec3 -> AbilityTargetData.LocationTarget(value)
        is BlockPos -> AbilityTargetData.BlockTarget(value)
        is Map<*, *> -> fromMap(value)
        is Iterable<*> -> value.mapNotNull { fromPayload(it) as? AbilityTargetData.EntityTarget }
            .takeIf { it.isNotEmpty() }
            ?.let { AbilityTargetData.EntityList(it) }
        else -> null
    }

    /**
     * Tries the sources in this order: the typed targets first, then a map's "entity_ids",
     * "entity_id", "target_data" and "collected_target_data", stopping at the first that yields
     * ids. Lists are flattened.
     */
    fun entityIds(value: Any?): List<Int> = when (value) {
        is AbilityTargetData.EntityTarget -> listOf(value.entityId)
        is AbilityTargetData.EntityList -> value.targets.map { it.entityId }
        is AbilityTargetData.HitTarget -> value.entity?.let { listOf(it.entityId) }.orEmpty()
        is Map<*, *> -> {
            val ids = value["entity_ids"] as? Iterable<*>
            when {
                // If "entity_ids" is present, its result is returned even when it is empty, so the
                // later keys are not consulted.
                ids != null -> ids.mapNotNull { (it as? Number)?.toInt() }
                else -> listOfNotNull((value["entity_id"] as? Number)?.toInt())
                    .ifEmpty { entityIds(value["target_data"]) }
                    .ifEmpty { entityIds(value["collected_target_data"]) }
            }
        }
        is Iterable<*> -> value.flatMap { entityIds(it) }
        else -> emptyList()
    }

    /**
     * The type is matched case-insensitively, so "ENTITY" and "entity" are treated alike.
     */
    private fun fromMap(map: Map<*, *>): AbilityTargetData? = when ((map["type"] as? String)?.lowercase()) {
        "entity" -> {
            // A missing or non-numeric id rejects the whole target. A malformed uuid only leaves
            // the uuid as null.
            val id = (map["entity_id"] as? Number)?.toInt() ?: return null
            val uuid = (map["uuid"] as? String)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            AbilityTargetData.EntityTarget(id, uuid)
        }
        "entity_list" -> {
            val entries = (map["targets"] as? Iterable<*>)
                ?.mapNotNull { fromPayload(it) as? AbilityTargetData.EntityTarget }
                .orEmpty()
            // Unlike fromPayload on a bare list, a missing or empty "targets" here still gives an
            // EntityList, with no entries.
            AbilityTargetData.EntityList(entries)
        }
        "block" -> {
            val block = map["block"] as? Map<*, *> ?: return null
            AbilityTargetData.BlockTarget(BlockPos(
                (block["x"] as? Number)?.toInt() ?: return null,
                (block["y"] as? Number)?.toInt() ?: return null,
                (block["z"] as? Number)?.toInt() ?: return null
            ))
        }
        "location" -> {
            val pos = vec3From(map["position"]) ?: return null
            AbilityTargetData.LocationTarget(pos)
        }
        "direction" -> {
            // Missing or incomplete vectors fall back to Vec3.ZERO instead of failing, and the
            // same holds for the hit branch below.
            val origin = vec3From(map["origin"]) ?: Vec3.ZERO
            val direction = vec3From(map["direction"]) ?: Vec3.ZERO
            AbilityTargetData.DirectionTarget(origin, direction)
        }
        "hit" -> {
            val entity = fromPayload(map["entity"]) as? AbilityTargetData.EntityTarget
            val position = vec3From(map["position"]) ?: Vec3.ZERO
            val normal = vec3From(map["normal"]) ?: Vec3.ZERO
            AbilityTargetData.HitTarget(entity = entity, position = position, normal = normal)
        }
        else -> fromEnvelopeMap(map)
    }

    private fun fromEnvelopeMap(map: Map<*, *>): AbilityTargetData? {
        // The keys are tried in this order, and the first one that parses wins. Each nested value
        // goes back through fromPayload, so envelopes can nest.
        val nested = listOf("target_data", "collected_target_data", "targets", "entity")
        for (key in nested) {
            fromPayload(map[key])?.let { return it }
        }

        val ids = (map["entity_ids"] as? Iterable<*>)
            ?.mapNotNull { (it as? Number)?.toInt() }
            .orEmpty()
        // Returns null when no numeric ids remain, for example when "entity_ids" holds ["a",
        // null].
        return ids.takeIf { it.isNotEmpty() }?.let {
            AbilityTargetData.EntityList(it.map { id -> AbilityTargetData.EntityTarget(id) })
        }
    }

    private fun vec3(value: Vec3): Map<String, Double> = mapOf(
        "x" to value.x,
        "y" to value.y,
        "z" to value.z
    )

    private fun blockPos(value: BlockPos): Map<String, Int> = mapOf(
        "x" to value.x,
        "y" to value.y,
        "z" to value.z
    )

    private fun vec3From(value: Any?): Vec3? {
        // If any of the three coordinates is missing or not a number, the result is null, never a
        // partial vector.
        val map = value as? Map<*, *> ?: return null
        return Vec3(
            (map["x"] as? Number)?.toDouble() ?: return null,
            (map["y"] as? Number)?.toDouble() ?: return null,
            (map["z"] as? Number)?.toDouble() ?: return null
        )
    }
}
