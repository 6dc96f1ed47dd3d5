/*
 * Converts bone matrices to and from position, Euler rotation and scale components, and blends
 * weighted sets of components. componentTransform splits a matrix into parts, and
 * componentMatrix(transform) rebuilds it as translate, then ZYX rotation, then scale. The
 * matrixWithComponents overloads split a matrix, swap chosen parts and rebuild it, so any shear in
 * the input is lost. Rotations are kept as x, y, z angles and applied in Z, Y, X order throughout.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.absoluteValue

object BoneControlSpace {

    /**
     * Returns a new Matrix4f copy of the bone's world matrix, or null when the solver yields no
     * global transform. Pass a shared cache to reuse work across calls.
     */
    fun componentMatrix(
        pose: PoseData,
        boneName: String,
        model: OModel,
        cache: MutableMap<String, Matrix4f> = mutableMapOf()
    ): Matrix4f? {
        return IKSpaceSolver.computeGlobalTransform(pose, boneName, model, cache)?.worldMatrix?.let { Matrix4f(it) }
    }

    fun componentTransform(matrix: Matrix4f): KeyAnimData {
        val position = Vector3f()
        val rotation = Quaternionf()
        val euler = Vector3f()
        val scale = Vector3f()
        matrix.getTranslation(position)
        // The normalized rotation ignores scale. getScale returns column lengths, so a negative
        // scale comes back positive.
        matrix.getNormalizedRotation(rotation)
        rotation.getEulerAnglesZYX(euler)
        matrix.getScale(scale)
        return KeyAnimData(
            position = Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble()),
            rotation = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble()),
            scale = Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    fun componentMatrix(transform: KeyAnimData): Matrix4f {
        // The result is T·R·S, so a point is scaled, then rotated, then translated. The angle
        // order matches toQuaternion.
        return Matrix4f()
            .translate(transform.position.toJomlVector3f())
            .rotateZYX(
                transform.rotation.z.toFloat(),
                transform.rotation.y.toFloat(),
                transform.rotation.x.toFloat()
            )
            .scale(transform.scale.toJomlVector3f())
    }

    fun matrixWithComponents(
        originalMatrix: Matrix4f,
        position: Vec3? = null,
        rotation: Quaternionf? = null,
        scale: Vec3? = null
    ): Matrix4f {
        val original = componentTransform(originalMatrix)
        // The quaternion is copied before normalizing, so the caller's instance is left untouched.
        // A null argument keeps the part taken from the original matrix.
        val rot = if (rotation != null) {
            val euler = Vector3f()
            Quaternionf(rotation).normalize().getEulerAnglesZYX(euler)
            Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
        } else {
            original.rotation
        }
        val pos = position ?: original.position
        val nextScale = scale ?: original.scale
        return componentMatrix(original.copy(position = pos, rotation = rot, scale = nextScale))
    }

    fun matrixWithComponents(
        originalMatrix: Matrix4f,
        targetTransform: KeyAnimData,
        applyPositions: Boolean,
        applyRotations: Boolean,
        applyScale: Boolean
    ): Matrix4f {
        // Each flag takes the target's part or the original's. With all flags false, the result is
        // just the original split and rebuilt.
        val original = componentTransform(originalMatrix)
        return componentMatrix(
            original.copy(
                position = if (applyPositions) targetTransform.position else original.position,
                rotation = if (applyRotations) targetTransform.rotation else original.rotation,
                scale = if (applyScale) targetTransform.scale else original.scale
            )
        )
    }

    fun blendComponentTransforms(contributions: List<Pair<KeyAnimData, Float>>): KeyAnimData? {
        // 只保留有限且为正的权重
        val filtered = contributions.filter { it.second.absoluteValue <= Float.MAX_VALUE && it.second > 0f }
        if (filtered.isEmpty()) return null
        // A single contribution is returned as it is, whatever its weight.
        if (filtered.size == 1) return filtered.first().first

        val totalWeight = filtered.sumOf { it.second.toDouble() }
        if (totalWeight <= 0) return null

        var position = Vec3.ZERO
        var scale = Vec3.ZERO
        var rotation: Quaternionf? = null
        var rotationWeight = 0.0

        // Position and scale are linear weighted sums. Weights 1 and 3 become 0.25 and 0.75.
        filtered.forEach { (transform, weight) ->
            val normalizedWeight = (weight / totalWeight).coerceIn(0.0, 1.0)
            position = position.add(transform.position.scale(normalizedWeight))
            scale = scale.add(transform.scale.scale(normalizedWeight))

            // Rotation is averaged step by step with slerp factor w/(accumulated+w). Weights 0.2,
            // 0.3, 0.5 give factors 0.6, then 0.5.
            val quaternion = transform.rotation.toQuaternion()
            val current = rotation
            if (current == null) {
                rotation = quaternion
                rotationWeight = normalizedWeight
            } else {
                val slerpFactor = if (rotationWeight + normalizedWeight <= 1e-8) {
                    0f
                } else {
                    (normalizedWeight / (rotationWeight + normalizedWeight)).toFloat()
                }
                // slerp changes current, which is the same object as rotation, in place.
                current.slerp(quaternion, slerpFactor)
                rotationWeight += normalizedWeight
            }
        }

        val eulerRotation = Vector3f()
        (rotation ?: Quaternionf()).normalize().getEulerAnglesZYX(eulerRotation)
        return KeyAnimData(
            position = position,
            rotation = Vec3(eulerRotation.x.toDouble(), eulerRotation.y.toDouble(), eulerRotation.z.toDouble()),
            scale = scale
        )
    }

    private fun Vec3.toJomlVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

    private fun Vec3.toQuaternion(): Quaternionf {
        // Uses the same ZYX order as componentMatrix, so the stored Euler angles mean the same
        // rotation.
        return Quaternionf().rotateZYX(z.toFloat(), y.toFloat(), x.toFloat())
    }
}
