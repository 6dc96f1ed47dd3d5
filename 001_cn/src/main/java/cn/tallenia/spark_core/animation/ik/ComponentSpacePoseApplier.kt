/*
 * Moves the targeted bones of a LOCAL-space pose toward component-space target matrices and
 * returns a new pose. Targets are deduplicated by bone name, with the last one kept, then matched
 * to model bones and sorted by depth and then name. Each target is solved by IKSpaceSolver against
 * its parent's world matrix and blended by alpha. The bone's new world matrix then goes into a
 * cache, so children solved later see the blended parent. A zero alpha, an empty target list or a
 * non-LOCAL pose returns the input unchanged.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * Blends component-space bone targets into a LOCAL-space pose by solving each target's local transform.
 */
object ComponentSpacePoseApplier {

    private val logger = LoggerFactory.getLogger(ComponentSpacePoseApplier::class.java)

    fun apply(
        inputPose: PoseData,
        targets: List<ComponentBoneTarget>,
        alpha: Float,
        model: OModel,
        applyPositions: Boolean = true,
        applyRotations: Boolean = true,
        applyScale: Boolean = true,
    ): PoseData {
        // Alpha is clamped, so 1.5 acts as a full replacement and a negative value returns the
        // input unchanged.
        val influence = alpha.coerceIn(0f, 1f)
        if (influence <= 0f || targets.isEmpty()) return inputPose
        if (inputPose.space != PoseSpace.LOCAL) {
            logger.warn(
                "[ComponentSpacePoseApplier] expected LOCAL pose, got {}; targets={}",
                inputPose.space,
                targets.map { it.boneName },
            )
            return inputPose
        }

        val output = inputPose.boneTransforms.toMutableMap()
        val cache = mutableMapOf<String, Matrix4f>()
        // Parents are solved before children so their results feed the children's parent matrices
        val orderedTargets = targets
            .associateByLast { it.boneName }
            .values
            .mapNotNull { target ->
                model.getBone(target.boneName)?.let {
                    // Targets naming a bone the model lacks are dropped. The target matrix is
                    // copied, so later use never changes the caller's matrix.
                    ResolvedTarget(
                        target.boneName,
                        it,
                        Matrix4f(target.worldMatrix),
                        depthOf(it),
                    )
                }
            }
            .sortedWith(compareBy<ResolvedTarget> { it.depth }.thenBy { it.boneName })
        orderedTargets.forEach { target ->
            val current = output[target.boneName] ?: KeyAnimData()
            // The copy shares the mutable output map, so the parent lookup sees results already
            // written for earlier targets.
            val currentPoseForParent = inputPose.copy(boneTransforms = output)
            val parentWorld = parentWorldMatrix(currentPoseForParent, target.bone, model, cache)
            val solved = IKSpaceSolver.solveLocalTransform(parentWorld, target.worldMatrix, target.bone)
            val next = current.copy(
                position = if (applyPositions) blendVec(current.position, solved.position, influence) else current.position,
                rotation = if (applyRotations) blendRotation(current.rotation, solved.rotation, influence) else current.rotation,
                scale = if (applyScale) blendVec(current.scale, solved.scale, influence) else current.scale,
            )
            output[target.boneName] = next
            // Stores this bone's blended world matrix, parent world times its new local matrix,
            // for descendants solved after it.
            cache[target.boneName] = Matrix4f(parentWorld).mul(IKSpaceSolver.buildLocalMatrix(next, target.bone))
        }

        return inputPose.copy(boneTransforms = output)
    }

    private fun parentWorldMatrix(
        pose: PoseData,
        bone: OBone,
        model: OModel,
        cache: MutableMap<String, Matrix4f>,
    ): Matrix4f {
        // A bone with no parent uses the identity matrix as its parent's world matrix.
        val parent = bone.parentName ?: return Matrix4f()
        // Returns a copy, so a caller changing the result leaves the cached entry intact.
        cache[parent]?.let { return Matrix4f(it) }
        // If the parent's global transform can't be computed, identity is used.
        return IKSpaceSolver.computeGlobalTransform(pose, parent, model, cache)?.worldMatrix
            ?.let { Matrix4f(it) }
            ?: Matrix4f()
    }

    private data class ResolvedTarget(
        val boneName: String,
        val bone: OBone,
        val worldMatrix: Matrix4f,
        val depth: Int,
    )

    /**
     * Counts ancestors, so a bone under arm under root has depth 2. The visited set ends the walk
     * if a parent chain loops back on itself.
     */
    private fun depthOf(bone: OBone): Int {
        var depth = 0
        var parent = bone.parent
        val visited = linkedSetOf<String>()
        while (parent != null && visited.add(parent.name)) {
            depth++
            parent = parent.parent
        }
        return depth
    }

    /**
     * At full influence the target is returned exactly rather than through the lerp.
     */
    private fun blendVec(from: Vec3, to: Vec3, influence: Float): Vec3 =
        if (influence >= 1f) to else from.lerp(to, influence.toDouble())

    /**
     * Each Euler triple goes to a quaternion in ZYX order and is slerped, so orientations are
     * interpolated rather than each angle on its own.
     */
    private fun blendRotation(from: Vec3, to: Vec3, influence: Float): Vec3 {
        if (influence >= 1f) return to
        val fromQ = Quaternionf().rotateZYX(from.z.toFloat(), from.y.toFloat(), from.x.toFloat())
        val toQ = Quaternionf().rotateZYX(to.z.toFloat(), to.y.toFloat(), to.x.toFloat())
        val blended = Quaternionf()
        fromQ.slerp(toQ, influence, blended)
        val euler = Vector3f()
        // Converts back to Euler angles, which may differ numerically from the inputs while
        // describing the same rotation.
        blended.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    // Later entries with the same key replace earlier ones
    private fun <T, K> Iterable<T>.associateByLast(keySelector: (T) -> K): LinkedHashMap<K, T> {
        val result = LinkedHashMap<K, T>()
        for (element in this) {
            result[keySelector(element)] = element
        }
        return result
    }
}
