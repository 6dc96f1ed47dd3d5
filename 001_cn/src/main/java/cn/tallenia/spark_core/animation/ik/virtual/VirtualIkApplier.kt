/*
 * Drives a two-bone virtual IK chain toward a target and writes the result back into a LOCAL-space
 * pose. It evaluates the chain from the profile, solves it, and turns each segment's change in
 * direction into a component-space target for its driven bone. It blends those targets into the
 * pose, rotation only, and then evaluates the chain again on the output to measure the residual.
 * One warning list is passed into both helpers, and each early return gives back the input pose
 * unchanged with no trace.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.ik.ComponentSpacePoseApplier
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3

object VirtualIkApplier {
    fun solveAndApply(
        inputPose: PoseData,
        model: OModel,
        profile: VirtualIkRigProfile,
        target: Vec3,
        influence: Float = 1.0f
    ): VirtualIkApplyResult {
        // Both helpers append to this list, so it gathers every warning raised from here to the
        // final diagnostics.
        val warnings = mutableListOf<VirtualIkWarning>()
        // A pose in any other space is returned untouched, with only this warning.
        if (inputPose.space != PoseSpace.LOCAL) {
            warnings += VirtualIkWarning("virtual_ik_pose_space", "Virtual IK writeback expected LOCAL pose, got ${inputPose.space}")
            return VirtualIkApplyResult(inputPose, VirtualIkDiagnostics(warnings))
        }

        // A null chain ends the call here, and the input pose is returned.
        val chain = VirtualIkRigEvaluator.evaluate(profile, inputPose, model, target)
            ?: return VirtualIkApplyResult(inputPose, VirtualIkDiagnostics(listOf(VirtualIkWarning("virtual_ik_chain_eval_failed", "Unable to evaluate virtual IK chain '${profile.name}'"))))
        warnings += chain.warnings
        // The solved root, mid and tip give the target directions for the segments, and the solved
        // tip is also the reference for the residual.
        val solution = VirtualTwoBoneIkSolver.solve(chain, target, profile.solveOptions)
        warnings += solution.warnings
        val componentTargets = buildComponentTargets(inputPose, model, profile, chain, solution, warnings)
        // The list is empty when the profile has no segments or when every segment was skipped
        // with a warning.
        if (componentTargets.isEmpty()) {
            warnings += VirtualIkWarning("virtual_ik_no_targets", "Virtual IK profile '${profile.name}' produced no writable bone targets")
            return VirtualIkApplyResult(inputPose, VirtualIkDiagnostics(warnings))
        }

        val unsupportedPolicy = profile.segments.firstOrNull { it.writeBackPolicy != WriteBackPolicy.ROTATION_ONLY }
        if (unsupportedPolicy != null) {
            warnings += VirtualIkWarning(
                "virtual_ik_writeback_policy_unsupported",
                "WriteBackPolicy ${unsupportedPolicy.writeBackPolicy} is not implemented yet; using ROTATION_ONLY"
            )
        }

        // For example, an ikWeight of 0.8 and an influence of 1.5 give 1.2, which is clamped to
        // 1.0, and a negative product becomes 0.
        val alpha = (profile.writeBack.ikWeight * influence).coerceIn(0.0f, 1.0f)
        // Only rotations change, and positions and scale keep their values from the input pose.
        val outputPose = ComponentSpacePoseApplier.apply(
            inputPose = inputPose,
            targets = componentTargets,
            alpha = alpha,
            model = model,
            applyPositions = false,
            applyScale = false
        )
        // This is measured on the blended output, so with alpha below 1 the tip is compared
        // against the fully solved tip.
        val residualError = computeResidual(outputPose, model, profile, target, solution, warnings)
        // A null residual means re-evaluation failed, and the threshold check is then skipped.
        if (residualError != null && residualError > profile.writeBack.maxResidualError.toDouble()) {
            warnings += VirtualIkWarning(
                "virtual_ik_residual_large",
                "Rotation-only virtual IK residual is $residualError for '${profile.name}'"
            )
        }
        val diagnostics = VirtualIkDiagnostics(warnings, residualError)
        return VirtualIkApplyResult(
            pose = outputPose,
            diagnostics = diagnostics,
            trace = VirtualIkTrace(
                base = chain.root,
                jointBefore = chain.mid,
                effectorBefore = chain.tip,
                effectorAfterSolve = solution.tip,
                jointAfterSolve = solution.mid,
                processedTarget = solution.tip,
                poleTarget = chain.root.add(chain.poleDir.scale(maxOf(chain.upperLength, chain.lowerLength)))
            )
        )
    }

    /**
     * Each segment that passes its checks adds one target, and each failed check adds a warning
     * and skips only that segment.
     */
    private fun buildComponentTargets(
        inputPose: PoseData,
        model: OModel,
        profile: VirtualIkRigProfile,
        chain: VirtualIkPreparedChain,
        solution: VirtualTwoBoneSolution,
        warnings: MutableList<VirtualIkWarning>
    ): MutableList<cn.tallenia.spark_core.animation.ik.ComponentBoneTarget> {
        // The same map goes to every computeGlobalTransform call in the loop.
        val cache = mutableMapOf<String, org.joml.Matrix4f>()
        val targets = mutableListOf<cn.tallenia.spark_core.animation.ik.ComponentBoneTarget>()
        profile.segments.forEach { segment ->
            val bone = model.getBone(segment.drivenBoneName)
            if (bone == null) {
                warnings += VirtualIkWarning("virtual_ik_driven_bone_missing", "Driven bone '${segment.drivenBoneName}' was not found")
                return@forEach
            }
            val global = IKSpaceSolver.computeGlobalTransform(inputPose, segment.drivenBoneName, model, cache)
            if (global == null) {
                warnings += VirtualIkWarning("virtual_ik_driven_transform_missing", "Driven bone '${segment.drivenBoneName}' has no component transform")
                return@forEach
            }
            // Both pairs use the same index, so the current and solved directions describe the
            // same span.
            val currentSegment = segmentPoints(segment.index, chain.root, chain.mid, chain.tip)
            val solvedSegment = segmentPoints(segment.index, solution.root, solution.mid, solution.tip)
            if (currentSegment == null || solvedSegment == null) {
                warnings += VirtualIkWarning("virtual_ik_segment_index_invalid", "Virtual segment index ${segment.index} is invalid for '${segment.name}'")
                return@forEach
            }
            val currentDir = currentSegment.second.subtract(currentSegment.first)
            val solvedDir = solvedSegment.second.subtract(solvedSegment.first)
            // The normalized vectors are thrown away, and this check only rejects zero-length
            // directions, so the raw vectors pass on.
            if (VirtualIkMath.safeNormalize(currentDir) == null || VirtualIkMath.safeNormalize(solvedDir) == null) {
                warnings += VirtualIkWarning("virtual_ik_segment_direction_invalid", "Virtual segment '${segment.name}' has a degenerate direction")
                return@forEach
            }
            // The target is built from the bone's current pivot and world matrix together with the
            // change from currentDir to solvedDir.
            val targetWorld = IKSpaceSolver.buildTargetMatrixFromPositionAndDeltaDirection(
                targetPivotPos = global.pivotPosition,
                originalDirection = currentDir,
                targetDirection = solvedDir,
                originalWorld = global.worldMatrix,
                bone = bone
            )
            targets += cn.tallenia.spark_core.animation.ik.ComponentBoneTarget(segment.drivenBoneName, targetWorld)
        }
        return targets
    }

    /**
     * It re-evaluates the chain on the output pose and returns how far its tip is from the solved
     * tip, or null with a warning.
     */
    private fun computeResidual(
        outputPose: PoseData,
        model: OModel,
        profile: VirtualIkRigProfile,
        target: Vec3,
        solution: VirtualTwoBoneSolution,
        warnings: MutableList<VirtualIkWarning>
    ): Double? {
        val afterEval = VirtualIkRigEvaluator.evaluate(profile, outputPose, model, target)
        if (afterEval == null) {
            warnings += VirtualIkWarning(
                "virtual_ik_residual_eval_failed",
                "Unable to re-evaluate virtual IK chain '${profile.name}' after writeback"
            )
            return null
        }
        // For example, tips at (0,1,0) and (0,1.2,0) give 0.2.
        return afterEval.tip.distanceTo(solution.tip)
    }

    // Segment 0 spans root to mid, segment 1 spans mid to tip
    private fun segmentPoints(index: Int, root: Vec3, mid: Vec3, tip: Vec3): Pair<Vec3, Vec3>? {
        // Any other index gives null, which makes the caller warn and skip the segment.
        return when (index) {
            0 -> root to mid
            1 -> mid to tip
            else -> null
        }
    }
}
