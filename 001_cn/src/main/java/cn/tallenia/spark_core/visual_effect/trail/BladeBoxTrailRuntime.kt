/*
 * Keeps client-side box trails, one per entity and trail id, and appends a box of corners to each
 * active trail every tick from the current pose of an animated model bone. start creates or
 * refreshes a State, stop only marks it inactive, and tick advances every mesh, samples bones for
 * active states, and removes states that are both inactive and dead. renderMeshes hands the live
 * meshes to the renderer. If there is no client level, tick wipes every state.
 */
package cn.tallenia.spark_core.visual_effect.trail

import cn.tallenia.spark_core.animation.IAnimatable

import java.awt.Color
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation

import org.joml.Matrix4f
import org.joml.Vector3f

internal class BladeBoxTrailRuntime {

    /**
     * entityId and trailId are fixed at creation; a repeated start overwrites the other fields.
     * missingTicks counts consecutive ticks in which sampling the bone failed.
     */
    private data class State(
        val entityId: Int,
        val trailId: String,
        var bone: String,
        var length: Float,
        var width: Float,
        var height: Float,
        var offsetForward: Float,
        var offsetRight: Float,
        var offsetUp: Float,
        var mesh: BoxTrailMesh,
        var active: Boolean = true,
        var missingTicks: Int = 0,
    )

    /**
     * Keyed by "entityId:trimmedTrailId", so entity 7 with trail " slash " maps to "7:slash".
     */
    private val states = ConcurrentHashMap<String, State>()

    /**
     * An unparsable texture falls back to DEFAULT_TEXTURE, and lifeTime is clamped to 1..60. A
     * repeated start for the same key keeps the existing mesh and its points unless the texture or
     * lifetime changed.
     */
    fun start(payload: BladeTrailPayload) {
        val key = key(payload.entityId, payload.trailId)
        val texture = ResourceLocation.tryParse(payload.texture.trim()) ?: DEFAULT_TEXTURE
        val lifeTime = payload.lifeTime.coerceIn(1, MAX_LIFETIME)
        val existing = states[key]
        if (existing != null) {
            existing.bone = normalize(payload.bone, "rightItem")
            existing.length = positive(payload.length, 0.6f, MAX_LENGTH)
            existing.width = positive(payload.width, 0.6f, MAX_WIDTH)
            existing.height = positive(payload.height, 0.6f, MAX_HEIGHT)
            existing.offsetForward = offset(payload.offsetForward)
            existing.offsetRight = offset(payload.offsetRight)
            existing.offsetUp = offset(payload.offsetUp)
            // Texture and lifetime are stored in the mesh's TrailInfo, so changing either needs a
            // new mesh, which drops the points recorded so far.
            if (
                existing.mesh.info.textureLocation != texture ||
                existing.mesh.info.lifeTime != lifeTime
            ) {
                existing.mesh = newMesh(texture, lifeTime)
            }
            existing.active = true
            existing.missingTicks = 0
            return
        }
        states[key] = State(
            entityId = payload.entityId,
            trailId = normalize(payload.trailId),
            bone = normalize(payload.bone, "rightItem"),
            length = positive(payload.length, 0.6f, MAX_LENGTH),
            width = positive(payload.width, 0.6f, MAX_WIDTH),
            height = positive(payload.height, 0.6f, MAX_HEIGHT),
            offsetForward = offset(payload.offsetForward),
            offsetRight = offset(payload.offsetRight),
            offsetUp = offset(payload.offsetUp),
            mesh = newMesh(texture, lifeTime),
        )
    }

    /**
     * The state stays in the map after this call, so its mesh keeps ticking until it dies. An
     * unknown key does nothing.
     */
    fun stop(entityId: Int, trailId: String) {
        states[key(entityId, trailId)]?.active = false
    }

    fun clear() {
        states.clear()
    }

    fun tick() {
        val level = Minecraft.getInstance().level
        if (level == null) {
            clear()
            return
        }
        val expired = ArrayList<String>()
        // Every mesh ticks, including inactive ones, which is what lets a stopped trail age out.
        states.forEach { (key, state) ->
            state.mesh.tick()
            if (state.active) {
                val animatable = level.getEntity(state.entityId) as? IAnimatable<*>
                // Sampling fails if the entity is gone, is not IAnimatable, or capture returns
                // false. After 21 consecutive failures (more than MAX_MISSING_TICKS) the trail is
                // deactivated.
                if (animatable != null && capture(animatable, state)) {
                    state.missingTicks = 0
                } else {
                    state.missingTicks++
                    if (state.missingTicks > MAX_MISSING_TICKS) state.active = false
                }
            }
            // A state is removed only when it is inactive and its mesh is dead. Keys are collected
            // here and removed after the loop.
            if (!state.active && state.mesh.isDead()) expired += key
        }
        expired.forEach(states::remove)
    }

    /**
     * Dead meshes are filtered out at call time, and the returned list is a new list.
     */
    fun renderMeshes(): List<BoxTrailMesh> = states.values
        .map { it.mesh }
        .filterNot { it.isDead() }

    /**
     * Returns false when the model, bone name, bone or pose is missing. Otherwise the bone pivot
     * is transformed by the world matrix at partial tick 1 to get the centre. The matrix's -Z, +X
     * and +Y axes give forward, right and up, the stored offsets shift the centre, and one box of
     * corners is appended.
     */
    private fun capture(animatable: IAnimatable<*>, state: State): Boolean {
        val model = animatable.modelController.model ?: return false
        val boneName = model.origin.findBoneName(state.bone) ?: return false
        val bone = model.origin.getBone(boneName) ?: return false
        val pose = model.pose.bonePoses[boneName] ?: return false
        val matrix = Matrix4f(pose.getWorldBoneMatrix(1f))
        val boneCenter = matrix.transformPosition(
            Vector3f(
                bone.pivot.x.toFloat(),
                bone.pivot.y.toFloat(),
                bone.pivot.z.toFloat(),
            ),
            Vector3f(),
        )
        val forward = matrix.safeDirection(Vector3f(0f, 0f, -1f), Vector3f(0f, 0f, -1f))
        val right = matrix.safeDirection(Vector3f(1f, 0f, 0f), Vector3f(1f, 0f, 0f))
        val up = matrix.safeDirection(Vector3f(0f, 1f, 0f), Vector3f(0f, 1f, 0f))
        val center = bladeTrailOffsetCenter(
            boneCenter = boneCenter,
            matrix = matrix,
            offsetForward = state.offsetForward,
            offsetRight = state.offsetRight,
            offsetUp = state.offsetUp,
        )
        state.mesh.addPoint(boxTrailCorners(
            center = center,
            forward = forward,
            right = right,
            up = up,
            length = state.length,
            width = state.width,
            height = state.height,
        ))
        return true
    }

    private fun newMesh(texture: ResourceLocation, lifeTime: Int) =
        BoxTrailMesh(
            info = TrailInfo(
                textureLocation = texture,
                lifeTime = lifeTime,
                defaultColor = Color(255, 255, 255, 160),
            ),
            smoothingSubdivisions = 3,
        )

    /**
     * Transforms the axis without translation. If the squared length is non-finite or at most
     * 1e-8, it returns a copy of fallback; otherwise it returns the normalized direction.
     */
    private fun Matrix4f.safeDirection(axis: Vector3f, fallback: Vector3f): Vector3f {
        val direction = transformDirection(axis, Vector3f())
        return if (!direction.lengthSquared().isFinite() || direction.lengthSquared() <= DIRECTION_EPSILON) {
            Vector3f(fallback)
        } else {
            direction.normalize()
        }
    }

    private fun key(entityId: Int, trailId: String) = "$entityId:${normalize(trailId)}"

    /**
     * A blank or whitespace-only value becomes the fallback, "default" unless given.
     */
    private fun normalize(value: String, fallback: String = "default") = value.trim().ifBlank { fallback }

    /**
     * NaN, infinities, zero or negatives give the fallback; other values are capped, so a length
     * of 20 becomes 16.
     */
    private fun positive(value: Float, fallback: Float, maximum: Float) =
        if (!value.isFinite() || value <= 0f) fallback else value.coerceAtMost(maximum)

    /**
     * Clamped to ±16, so -30 becomes -16; a non-finite value becomes 0.
     */
    private fun offset(value: Float) =
        if (value.isFinite()) value.coerceIn(-MAX_OFFSET, MAX_OFFSET) else 0f

    private companion object {
        val DEFAULT_TEXTURE: ResourceLocation = ResourceLocation.parse("spark_core:textures/test.png")
        const val MAX_LIFETIME = 60
        const val MAX_MISSING_TICKS = 20
        const val MAX_LENGTH = 16f
        const val MAX_WIDTH = 8f
        const val MAX_HEIGHT = 8f
        const val MAX_OFFSET = 16f
        const val DIRECTION_EPSILON = 1.0e-8f
    }
}
