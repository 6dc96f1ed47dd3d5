/*
 * Maps component names to how their JSON is kept. One fixed set is parsed into component classes,
 * a second set is kept as JSON objects, and any other name yields null. Names go through canonical
 * before every lookup, so a bare name and its minecraft:-prefixed form reach the same entry.
 */
package cn.velvatec.particle.common.data

import cn.velvatec.particle.common.data.component.appearance.ParticleAppearanceBillboard
import cn.velvatec.particle.common.data.component.appearance.ParticleAppearanceLighting
import cn.velvatec.particle.common.data.component.init.ParticleInitialSpeed
import cn.velvatec.particle.common.data.component.motion.ParticleMotionCollision
import cn.velvatec.particle.common.data.component.shape.EmitterShapeCustom
import cn.velvatec.particle.common.data.component.shape.EmitterShapeDisc
import cn.velvatec.particle.common.data.component.shape.EmitterShapeEntityAABB
import cn.velvatec.particle.common.data.component.shape.EmitterShapePoint
import cn.velvatec.particle.common.data.component.shape.EmitterShapeSphere
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The particle components this mod runs and how each is read from its JSON. Components with a
 * definition class are parsed into it; the others are kept as their JSON object.
 */
object ParticleComponentRegistry {
    /**
     * Non-object JSON becomes an empty object, so the object parsers and plain components get
     * defaults instead of failing on the cast.
     */
    private fun JsonElement.obj(): JsonObject = if (isJsonObject) asJsonObject else JsonObject()

    /**
     * particle_initial_speed receives the element as it is, not forced into an object.
     */
    private val parsers: Map<String, (JsonElement) -> Any> = mapOf(
        "minecraft:emitter_shape_point" to { json -> EmitterShapePoint.fromJson(json.obj()) },
        "minecraft:emitter_shape_sphere" to { json -> EmitterShapeSphere.fromJson(json.obj()) },
        "minecraft:emitter_shape_disc" to { json -> EmitterShapeDisc.fromJson(json.obj()) },
        "minecraft:emitter_shape_custom" to { json -> EmitterShapeCustom.fromJson(json.obj()) },
        "minecraft:emitter_shape_entity_aabb" to { json -> EmitterShapeEntityAABB.fromJson(json.obj()) },
        "minecraft:particle_initial_speed" to { json -> ParticleInitialSpeed.fromJson(json) },
        "minecraft:particle_appearance_billboard" to { json -> ParticleAppearanceBillboard.fromJson(json.obj()) },
        "minecraft:particle_appearance_lighting" to { json -> ParticleAppearanceLighting.fromJson(json.obj()) },
        "minecraft:particle_motion_collision" to { json -> ParticleMotionCollision.fromJson(json.obj()) },
    )

    private val plain = setOf(
        "minecraft:emitter_rate_instant",
        "minecraft:emitter_rate_steady",
        "minecraft:emitter_rate_manual",
        "minecraft:emitter_lifetime_once",
        "minecraft:emitter_lifetime_looping",
        "minecraft:emitter_local_space",
        "minecraft:emitter_initialization",
        "minecraft:particle_lifetime_expression",
        "minecraft:particle_initial_spin",
        "minecraft:particle_motion_dynamic",
        "minecraft:particle_appearance_tinting",
    )

    /**
     * Trims, then adds "minecraft:" only when no colon is present. For example, "
     * emitter_rate_steady " becomes minecraft:emitter_rate_steady, while foo:bar stays as it is.
     */
    fun canonical(name: String): String = name.trim().let { if (':' in it) it else "minecraft:$it" }

    fun isRegistered(name: String): Boolean = canonical(name).let { it in parsers || it in plain }

    /**
     * Null for a component this mod does not run.
     */
    fun parse(name: String, json: JsonElement): Any? {
        val key = canonical(name)
        // A parser takes precedence. Plain components come back as their JSON object, which is
        // empty when the JSON is not an object.
        parsers[key]?.let { return it(json) }
        return if (key in plain) json.obj() else null
    }
}
