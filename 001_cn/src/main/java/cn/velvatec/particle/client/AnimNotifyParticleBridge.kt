/*
 * Connects animation notify events to particle effects. "ParticleEffect" point notifies fire a
 * one-off burst. "ParticleEffectState" notifies start a tracked emitter on BEGIN, move it on TICK
 * and stop it on END. Every spawn picks an effect id, either given directly or looked up through
 * an entity alias, then builds a world transform from an anchor matrix, offset, rotation mode and
 * scale, all read from the notify payload with defaults. Nothing reacts until register has been
 * called, and TICK and END only act on a key that an earlier BEGIN stored.
 */
package cn.velvatec.particle.client

import cn.velvatec.particle.api.ParticleEffects
import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventBus
import cn.tallenia.spark_core.animation.anim.AnimNotifyPhase
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.abs
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

object AnimNotifyParticleBridge {
    private val logger = SparkCore.logger("ParticleNotify")
    /**
     * Maps each state key (entity UUID plus instance key) to the emitter id returned by spawn.
     * Entries are added only in beginState and removed by a restart there or by endState, so a key
     * whose END never arrives keeps its entry.
     */
    private val activeStateEmitters = ConcurrentHashMap<String, UUID>()
    private var subscription: AutoCloseable? = null

    @JvmStatic
    fun register() {
        // A second call is a no-op, so the listener is added at most once.
        if (subscription != null) return
        subscription = AnimNotifyEventBus.addListener(::onNotify)
    }

    private fun onNotify(event: AnimNotifyDispatchEvent) {
        // Type names match case-insensitively, and any other notify type is ignored before the
        // entity is even read.
        val isPoint = event.notifyType.equals("ParticleEffect", ignoreCase = true)
        val isState = event.notifyType.equals("ParticleEffectState", ignoreCase = true)
        if (!isPoint && !isState) return
        val entity = event.entity ?: return
        // A point notify acts only in the POINT phase; its BEGIN, TICK or END phases fall through
        // and do nothing.
        if (isPoint && event.phase == AnimNotifyPhase.POINT) {
            spawn(entity, event)
            return
        }
        if (isState) {
            when (event.phase) {
                AnimNotifyPhase.BEGIN -> beginState(entity, event)
                AnimNotifyPhase.TICK -> tickState(entity, event)
                AnimNotifyPhase.END -> endState(entity, event)
                else -> Unit
            }
        }
    }

    private fun beginState(entity: Entity, event: AnimNotifyDispatchEvent) {
        val key = stateKey(entity, event)
        // Only "ignore_if_active" and "reuse_existing" keep a running emitter; "restart" and any
        // unknown value stop it and spawn a fresh one.
        val restartPolicy = string(event, "restartPolicy", "restart").lowercase()
        activeStateEmitters[key]?.let { existing ->
            when (restartPolicy) {
                "ignore_if_active", "reuse_existing" -> return
                else -> {
                    ParticleEffects.stop(entity.level(), existing)
                    activeStateEmitters.remove(key)
                }
            }
        }
        // When spawn fails nothing is stored, so later TICK and END events for this key return
        // early.
        val spawned = spawn(entity, event) ?: return
        activeStateEmitters[key] = spawned
    }

    private fun tickState(entity: Entity, event: AnimNotifyDispatchEvent) {
        // The transform is recomputed from the current pose on every tick, so anchored emitters
        // follow bones as they animate.
        if (!boolean(event, "updateTransform", true)) return
        val key = stateKey(entity, event)
        val id = activeStateEmitters[key] ?: return
        val alias = resolveAlias(entity, event)
        val transform = resolveTransform(entity, event, alias?.locator())
        ParticleEffects.updateTransform(entity.level(), id, transform.position, transform.rotation, transform.scale)
    }

    private fun endState(entity: Entity, event: AnimNotifyDispatchEvent) {
        // With stopOnEnd false the entry is neither stopped nor removed, so a later BEGIN with the
        // same key finds it still active.
        if (!boolean(event, "stopOnEnd", true)) return
        val key = stateKey(entity, event)
        val id = activeStateEmitters.remove(key) ?: return
        // "let_particles_finish" only drops tracking and makes no ParticleEffects call. Unknown
        // modes behave like "remove_immediately".
        when (string(event, "stopMode", "remove_immediately").lowercase()) {
            "let_particles_finish" -> Unit
            "stop_emitting" -> ParticleEffects.stopEmitting(entity.level(), id)
            else -> ParticleEffects.stop(entity.level(), id)
        }
    }

    private fun spawn(entity: Entity, event: AnimNotifyDispatchEvent): UUID? {
        val alias = resolveAlias(entity, event)
        // An explicit effectId wins over the alias. An unparsable effectId is logged and then
        // falls through to the alias effect.
        val effectId = resourceLocation(event, "effectId") ?: alias?.effectId() ?: return null
        val transform = resolveTransform(entity, event, alias?.locator())
        val id = ParticleEffects.burst(entity.level(), effectId, transform.position, transform.rotation, transform.scale)
        if (id == null) {
            logger.warn("[ParticleNotify] spawn failed entity={} notify={} effect={} pos={} scale={}",
                entity.id, event.notifyName, effectId, transform.position, transform.scale)
            return null
        }
        // Every anchor type except "world" binds the emitter to the entity, using the locator,
        // socket or bone key, or the alias locator.
        if (!string(event, "anchorType", "entity").equals("world", ignoreCase = true)) {
            ParticleEmitterManager.getInstance().bindEntity(id, entity, anchorBindingKey(event, alias?.locator()))
        }
        return id
    }

    private fun resolveTransform(entity: Entity, event: AnimNotifyDispatchEvent, aliasLocator: String? = null): ResolvedTransform {
        val anchorType = string(event, "anchorType", "entity").lowercase()
        val baseOffset = vec3(event, "offset", Vec3.ZERO)
        val baseScale = vec3(event, "scale", Vec3(1.0, 1.0, 1.0))
        val anchorMatrix = resolveAnchorMatrix(entity, event, anchorType, aliasLocator)
        // In world mode the anchor matrix is identity and the offset is used as an absolute world
        // position.
        val position = if (anchorType == "world") {
            baseOffset
        } else if (string(event, "offsetSpace", "anchor").equals("world", ignoreCase = true)) {
            val origin = anchorMatrix.transformPosition(Vector3f())
            Vec3(origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble()).add(baseOffset)
        } else {
            val transformed = anchorMatrix.transformPosition(Vector3f(baseOffset.x.toFloat(), baseOffset.y.toFloat(), baseOffset.z.toFloat()))
            Vec3(transformed.x.toDouble(), transformed.y.toDouble(), transformed.z.toDouble())
        }
        val anchorRotation = anchorMatrix.getNormalizedRotation(Quaternionf())
        val rotation = resolveRotation(event, anchorRotation)
        // Payload scale is multiplied per axis by the anchor's scale, e.g. (2,2,2) with anchor
        // scale (0.5,1,1) gives (1,2,2).
        val m = anchorMatrix.getScale(Vector3f())
        val scale = Vec3(baseScale.x * m.x, baseScale.y * m.y, baseScale.z * m.z)
        return ResolvedTransform(position, rotation, scale)
    }

    private fun resolveAnchorMatrix(
        entity: Entity,
        event: AnimNotifyDispatchEvent,
        anchorType: String,
        aliasLocator: String?,
    ): Matrix4f {
        if (anchorType == "world") {
            return Matrix4f()
        }
        // An alias locator is only consulted for the default "entity" anchor type. Explicit
        // locator, socket and bone types use their own payload names.
        if (anchorType == "entity" && !aliasLocator.isNullOrBlank()) {
            return ParticleAnchorResolver.resolveMatrix(entity, aliasLocator)
        }
        // Entities that are not IAnimatable, blank names and unresolved bones all fall back to the
        // root matrix, which only translates to the entity position, with identity rotation and
        // unit scale.
        val model = (entity as? IAnimatable<*>)?.modelController?.model
        val pose = model?.pose
        return when (anchorType) {
            "locator" -> string(event, "locator", "").takeIf { it.isNotBlank() }
                ?.let { pose?.getWorldBoneLocatorMatrix(it, 1f) }
                ?: entityRootMatrix(entity)
            "socket" -> string(event, "socketName", "").takeIf { it.isNotBlank() }
                ?.let { pose?.getWorldBoneLocatorMatrix(it, 1f) }
                ?: entityRootMatrix(entity)
            "bone" -> string(event, "boneName", "").takeIf { it.isNotBlank() }
                ?.let { pose?.getBonePose(it)?.getWorldBonePivotMatrix(1f) }
                ?: entityRootMatrix(entity)
            else -> entityRootMatrix(entity)
        }
    }

    private fun entityRootMatrix(entity: Entity): Matrix4f {
        return Matrix4f().translate(entity.x.toFloat(), entity.y.toFloat(), entity.z.toFloat())
    }

    private fun resolveRotation(event: AnimNotifyDispatchEvent, anchorRotation: Quaternionf): Quaternionf {
        val mode = string(event, "rotationMode", "anchor_plus_custom").lowercase()
        if (mode == "none") {
            return Quaternionf()
        }
        val custom = vec3(event, "rotation", Vec3.ZERO)

        // The payload gives the rotation in degrees, applied as X then Y then Z, e.g. (90,0,0)
        // becomes about 1.5708 radians about X.
        val customQ = Quaternionf().rotateXYZ(degreesToRadians(custom.x).toFloat(), degreesToRadians(custom.y).toFloat(), degreesToRadians(custom.z).toFloat())
        // The anchor quaternion is copied because mul modifies its receiver. In the default mode
        // the custom rotation is applied in the anchor's local frame.
        return when (mode) {
            "custom" -> customQ
            "anchor" -> Quaternionf(anchorRotation)
            else -> Quaternionf(anchorRotation).mul(customQ)
        }
    }

    private fun stateKey(entity: Entity, event: AnimNotifyDispatchEvent): String {
        val explicit = string(event, "instanceKey", "").takeIf { it.isNotBlank() }
        // Without an explicit key or a notify instance id, the key is built from name, track and
        // start time, e.g. "swing:0:0.5". A missing payload value appears as "null".
        val fallback = event.notifyInstanceId?.takeIf { it.isNotBlank() }
            ?: "${event.notifyName}:${event.payload["trackIndex"]}:${event.payload["startTime"]}"
        return "${entity.uuid}:${explicit ?: fallback}"
    }

    /**
     * Returns null for locator, socket or bone types with a blank name. For any other type it
     * returns the alias locator, which may itself be null.
     */
    private fun anchorBindingKey(event: AnimNotifyDispatchEvent, aliasLocator: String? = null): String? {
        return when (string(event, "anchorType", "entity").lowercase()) {
            "locator" -> string(event, "locator", "").takeIf { it.isNotBlank() }?.let { "locator:$it" }
            "socket" -> string(event, "socketName", "").takeIf { it.isNotBlank() }?.let { "socket:$it" }
            "bone" -> string(event, "boneName", "").takeIf { it.isNotBlank() }?.let { "bone:$it" }
            else -> aliasLocator
        }
    }

    private fun resolveAlias(entity: Entity, event: AnimNotifyDispatchEvent): BedrockClientEntityParticleAliases.ParticleAlias? {
        // The three payload names are tried in this order, and the first non-blank one is used.
        val aliasName = string(event, "effectAlias", "")
            .ifBlank { string(event, "particleEffectAlias", "") }
            .ifBlank { string(event, "particleEffect", "") }
        if (aliasName.isBlank()) return null
        val entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.type)
        return BedrockClientEntityParticleAliases.resolve(entityTypeId, aliasName)
    }

    private fun resourceLocation(event: AnimNotifyDispatchEvent, name: String): ResourceLocation? {
        val value = string(event, name, "").takeIf { it.isNotBlank() } ?: return null
        return try {
            ResourceLocation.parse(value)
        } catch (ex: Exception) {
            logger.warn("Invalid particle notify resource location field={} value={}", name, value, ex)
            null
        }
    }

    private fun string(event: AnimNotifyDispatchEvent, name: String, default: String): String {
        // Blank strings count as absent, so they yield the default.
        return payloadValue(event, name)?.toString()?.takeIf { it.isNotBlank() } ?: default
    }

    private fun boolean(event: AnimNotifyDispatchEvent, name: String, default: Boolean): Boolean {
        // A non-zero number is true. Strings must be exactly "true" or "false"; anything else
        // yields the default.
        return when (val raw = payloadValue(event, name)) {
            is Boolean -> raw
            is Number -> raw.toDouble() != 0.0
            else -> raw?.toString()?.toBooleanStrictOrNull() ?: default
        }
    }

    /**
     * NaN and infinities fail the range check (NaN compares false), so they also fall back to the
     * default.
     */
    private fun double(event: AnimNotifyDispatchEvent, name: String, default: Double): Double {
        return when (val raw = payloadValue(event, name)) {
            is Number -> raw.toDouble()
            null -> null
            else -> raw.toString().toDoubleOrNull()
        }?.takeIf { abs(it) <= Double.MAX_VALUE } ?: default
    }

    private fun vec3(event: AnimNotifyDispatchEvent, name: String, default: Vec3): Vec3 {
        val raw = payloadValue(event, name) ?: return default
        val values = when (raw) {
            is Iterable<*> -> raw.mapNotNull { doubleOrNull(it) }
            is Array<*> -> raw.mapNotNull { doubleOrNull(it) }
            is Map<*, *> -> listOf(raw["x"], raw["y"], raw["z"]).mapNotNull { doubleOrNull(it) }
            else -> raw.toString().split(',', ' ', ';').filter { it.isNotBlank() }.mapNotNull { it.toDoubleOrNull() }
        }
        // Elements that cannot be parsed are dropped, so anything other than exactly three numbers
        // gives the default, e.g. "1,2" or a map without "z".
        return if (values.size == 3) Vec3(values[0], values[1], values[2]) else default
    }

    // Looks in the payload first, then in its nested "customPayload" map.
    private fun payloadValue(event: AnimNotifyDispatchEvent, name: String): Any? {
        val direct = event.payload[name]
        if (direct != null) return direct
        // A non-map customPayload is treated as absent.
        val custom = event.payload["customPayload"] as? Map<*, *>
        return custom?.get(name)
    }

    private fun doubleOrNull(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * For example, 180 degrees gives PI and 45 degrees gives PI/4.
     */
    private fun degreesToRadians(degrees: Double): Double = degrees / 180.0 * PI

    private data class ResolvedTransform(
        val position: Vec3,
        val rotation: Quaternionf,
        val scale: Vec3,
    )
}
