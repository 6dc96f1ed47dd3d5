/*
 * Builds the IK environment output for one graph evaluation: it samples the controller's current
 * IK environment snapshot and overlays per-effector visual foot targets read from graph
 * parameters. For each effector id it takes the first source that yields a target, in this order:
 * typed commands or planner results, canonical locomotion state, the stair path, then legacy
 * per-effector parameters. A per-node latched side carries a restricted IK side across frames
 * while a stair or root-motion window stays active. Because of that latch, state from earlier
 * evaluations affects later ones, and the helpers must run in evaluate order. Overlaid feet either
 * keep the base foot's horizontal position and take only the height, or take the full sampled
 * point when planar locking is requested.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.IkFootPair
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.integration.shouldSuppressGenericStairEffectorFootPaths
import cn.tallenia.spark_core.animation.parallel_graph.nodes.UpdateNodeSupport.coerceBoolean
import cn.tallenia.spark_core.animation.parallel_graph.nodes.UpdateNodeSupport.coerceFloat
import cn.tallenia.spark_core.animation.parallel_graph.nodes.UpdateNodeSupport.coercePath
import cn.tallenia.spark_core.animation.parallel_graph.nodes.UpdateNodeSupport.coerceString
import cn.tallenia.spark_core.animation.parallel_graph.nodes.UpdateNodeSupport.coerceVec3OrNull
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.animation.predictik.PredictIkMath
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerEffectorFrameResult
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerFrameResult

/**
 * RigPass IK 环境节点：
 * - 采样当前 IK 环境快照
 * - 叠加 Predict IK / locomotion / stair 路径的视觉目标后输出
 */
class RigPassIkEnvironmentNode : NodeInstance() {
    // 最近一次锁定的 restricted IK 侧别；stair 窗口持续且无明确侧别时沿用。
    private var latchedRestrictedIkSide: String? = null

    /**
     * Entry point for each graph tick; nothing is emitted when no environment snapshot can be
     * sampled.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A null sample short-circuits to an empty output, so no target reading runs and the
        // restricted-side latch keeps its value from the last frame that sampled.
        val snapshot = context.animController.sampleIkEnvironmentNow(true) ?: return NodeOutput.empty()
        val visualSnapshot = applyPredictIkVisualTargets(snapshot, context)
        return NodeOutput.fromIkEnv(visualSnapshot)
    }

    /**
     * Returns a copy of the snapshot, leaving the input untouched. The copy's snapshotSource
     * records whether any predicted target was applied.
     */
    private fun applyPredictIkVisualTargets(
        snapshot: IkEnvironmentSnapshot,
        context: GraphContext
    ): IkEnvironmentSnapshot {
        val targets = readPredictIkTargets(context)
        val leftTarget = targets["left"]
        val rightTarget = targets["right"]

        // With no targets at all, the snapshot passes through unchanged apart from being tagged as
        // legacy.
        if (targets.isEmpty()) {
            return snapshot.copy(snapshotSource = "rigpass_legacy")
        }

        // The "default" group pair is rebuilt from the group's resolved feet; the boolean selects
        // the left foot (true) or the right foot (false), matching the left and right targets.
        val defaultFoot = IkFootPair(
            leftFoot = overlayFoot(
                base = snapshot.resolveFoot("default", true),
                predictTarget = leftTarget,
                context = context
            ),
            rightFoot = overlayFoot(
                base = snapshot.resolveFoot("default", false),
                predictTarget = rightTarget,
                context = context
            )
        )
        // Only the "default" entry is replaced; other grouped feet are copied as they were.
        val groupedFoot = snapshot.groupedFeet.toMutableMap().apply {
            this["default"] = defaultFoot
        }
        val effectorTargets = targets
        val effectorFeet = snapshot.effectorFeet.toMutableMap()
        val groupedEffectorFeet = snapshot.groupedEffectorFeet.toMutableMap()
        val defaultEffectorFeet = groupedEffectorFeet["default"].orEmpty().toMutableMap()
        // Every target, including left and right, is also written per effector, into both the flat
        // effector map and the "default" group's effector map.
        effectorTargets.forEach { (effectorId, target) ->
            val base = snapshot.resolveEffectorFoot("default", effectorId)
            // With a non-null target, overlayEffectorFoot either overlays the base foot or builds
            // a new one, so each entry here gets a foot.
            overlayEffectorFoot(base, target, context)?.also { foot ->
                effectorFeet[effectorId] = foot
                defaultEffectorFeet[effectorId] = foot
            }
        }
        if (defaultEffectorFeet.isNotEmpty()) {
            groupedEffectorFeet["default"] = defaultEffectorFeet
        }
        // The top-level left and right feet are overlaid separately from the grouped copies, so
        // both views carry the same target.
        return snapshot.copy(
            leftFoot = overlayFoot(snapshot.leftFoot, leftTarget, context),
            rightFoot = overlayFoot(snapshot.rightFoot, rightTarget, context),
            groupedFeet = groupedFoot,
            effectorFeet = effectorFeet,
            groupedEffectorFeet = groupedEffectorFeet,
            snapshotSource = "rigpass_predict_ik"
        )
    }

    /**
     * Overlays a predicted target onto an existing hit. A missing base or a missing target returns
     * the base as is, which may be null.
     */
    private fun overlayFoot(
        base: FootHitInfo?,
        predictTarget: PredictIkVisualTarget?,
        context: GraphContext
    ): FootHitInfo? {
        if (base == null || predictTarget == null) return base

        // Horizontal position comes from the base's own target, then its hit point, and only as a
        // last resort from the predicted point itself.
        val baseWorldTarget = base.targetWorldPosition
            ?: base.worldHitPoint
            ?: predictTarget.worldPosition
        val predictComponentTarget = SpaceConversion.warpingPositionToComponentSpace(
            predictTarget.worldPosition,
            SpaceConversion.WarpingVectorMode.WORLD_SPACE,
            context
        )
        // Example: base target (1, 64, 2), predicted (1.3, 64.4, 2.2). Unlocked, this gives (1,
        // 64.4, 2); locked, it gives (1.3, 64.4, 2.2).
        val resolvedVisualTarget = resolvePredictIkVisualTargetOverride(
            baseWorldTarget = baseWorldTarget,
            baseComponentTarget = base.targetComponentPosition,
            sampledWorldTarget = predictTarget.worldPosition,
            sampledComponentTarget = predictComponentTarget,
            lockPlanarPosition = predictTarget.lockPlanarPosition
        )
        // The visual normal stays the base ground normal, not the target's normal, and
        // stepProgress takes the target's clamped progress.
        return base.copy(
            targetWorldPosition = resolvedVisualTarget.worldTarget,
            targetComponentPosition = resolvedVisualTarget.componentTarget,
            visualTargetNormal = base.groundNormal,
            visualTargetSource = predictTarget.source,
            visualTargetLocksPlanarPosition = predictTarget.lockPlanarPosition,
            stepProgress = predictTarget.progress
        )
    }

    /**
     * Like overlayFoot, but for effectors with no base hit it builds a hit from the target alone
     * instead of returning null.
     */
    private fun overlayEffectorFoot(
        base: FootHitInfo?,
        predictTarget: PredictIkVisualTarget,
        context: GraphContext
    ): FootHitInfo? {
        overlayFoot(base, predictTarget, context)?.let { return it }
        val targetComponentPosition = SpaceConversion.warpingPositionToComponentSpace(
            predictTarget.worldPosition,
            SpaceConversion.WarpingVectorMode.WORLD_SPACE,
            context
        )
        // The synthesized hit is marked true and uses the target's world position, its
        // component-space conversion, the world position again, its y as a float, the target
        // normal and two zero values, plus the visual-target fields.
        return FootHitInfo(
            true,
            predictTarget.worldPosition,
            targetComponentPosition,
            predictTarget.worldPosition,
            predictTarget.worldPosition.y.toFloat(),
            predictTarget.normalWorld,
            0f,
            0f,
            visualTargetWorldPosition = predictTarget.worldPosition,
            visualTargetComponentPosition = targetComponentPosition,
            visualTargetNormal = predictTarget.normalWorld,
            visualTargetSource = predictTarget.source,
            visualTargetLocksPlanarPosition = predictTarget.lockPlanarPosition
        )
    }

    /**
     * Left and right always come first, followed by typed ids and canonical locomotion ids. The
     * linked set drops duplicates and keeps insertion order.
     */
    private fun readPredictIkTargets(context: GraphContext): Map<String, PredictIkVisualTarget> {
        val effectorIds = linkedSetOf("left", "right")
        effectorIds += readPredictIkTypedEffectorIds(context)
        effectorIds += readCanonicalLocomotionEffectorIds(context)
        // Ids with no resolvable target are dropped. The LinkedHashMap keeps the same order for
        // the overlay loop.
        return effectorIds.mapNotNull { effectorId ->
            readPredictIkTarget(context, effectorId)?.let { effectorId to it }
        }.toMap(LinkedHashMap())
    }

    /**
     * Returns the first target found along a priority chain. Blank ids, or an active generic-stair
     * suppression, yield null for every effector.
     */
    private fun readPredictIkTarget(
        context: GraphContext,
        effectorId: String
    ): PredictIkVisualTarget? {
        val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }

        // While the generic stair / body-path suppression rule applies, no per-effector visual target is produced.
        if (shouldSuppressGenericStairEffectorVisualTargets(context)) {
            return null
        }

        // Typed command and planner targets are checked before the restricted-side filter, so that
        // filter never rejects them.
        resolvePredictIkTypedVisualTarget(context, normalizedEffectorId)?.let { return it }

        val canonicalTarget = readCanonicalLocomotionEffectorTarget(context, normalizedEffectorId)
        if (canonicalTarget?.ignoreRestrictedSide == true) {
            return canonicalTarget
        }

        // This call also updates the latched side. When a restricted side is known, every other
        // effector gets no target from the remaining sources.
        val restrictedEffectorId = resolveRestrictedIkEffectorId(context)
        if (restrictedEffectorId != null && !restrictedEffectorId.equals(normalizedEffectorId, ignoreCase = true)) {
            return null
        }

        // Canonical locomotion state comes first among the remaining sources, then the stair-path
        // takeover, then the legacy predict_ik parameters below.
        readCanonicalLocomotionEffectorTarget(context, normalizedEffectorId)?.let { return it }

        readGenericStairTakeoverTarget(context, normalizedEffectorId)?.let { return it }

        // A missing or non-finite value becomes NaN and then null; finite values are clamped, so
        // 1.4 becomes 1.0. Later uses of a null progress fall back to 0.
        val progress = coerceFloat(
            context.getGraphParameter("spark.predict_ik.$normalizedEffectorId.step_progress"),
            Float.NaN
        ).takeIf { it.isFinite() }?.coerceIn(0f, 1f)
        val path = coercePath(context.getGraphParameter("spark.predict_ik.$normalizedEffectorId.path"))
        val movementActive = coerceBoolean(
            context.getGraphParameter("spark.predict_ik.$normalizedEffectorId.movement_window_active"),
            false
        )
        val takeoverActive = coerceBoolean(
            context.getGraphParameter("spark.predict_ik.$normalizedEffectorId.root_motion_takeover_active"),
            false
        )
        // Returns a target only when the movement window or the root-motion takeover flag is set.
        if (!shouldUsePredictIkVisualTarget(path.isNotEmpty(), movementActive, takeoverActive)) {
            return null
        }

        if (path.isNotEmpty()) {
            // A Bezier sample with the swing height is preferred. When it returns null, plain path
            // sampling supplies the position and normal.
            val sampled = PredictIkMath.samplePathWithBezier(path, progress ?: 0f, VISUAL_SWING_HEIGHT)
                ?: PredictIkMath.samplePath(path, progress ?: 0f)
            return PredictIkVisualTarget(
                worldPosition = sampled.first,
                normalWorld = sampled.second,
                progress = progress ?: 0f,
                source = "RIGPASS_PREDICT_IK_PATH"
            )
        }

        // Without a path, the raw ground target is used with no normal. Without that target, there
        // is no result.
        val target = coerceVec3OrNull(
            context.getGraphParameter("spark.predict_ik.$normalizedEffectorId.target_ground")
        ) ?: return null
        return PredictIkVisualTarget(
            worldPosition = target,
            normalWorld = null,
            progress = progress ?: 0f,
            source = "RIGPASS_PREDICT_IK_TARGET"
        )
    }

    /**
     * Collects lowercased, non-blank ids from list entries that are maps, reading either the
     * snake_case or the camelCase id key. A parameter that is not a list gives an empty set.
     */
    private fun readCanonicalLocomotionEffectorIds(context: GraphContext): Set<String> {
        val effectors = context.getGraphParameter("spark.locomotion.effectors") as? List<*> ?: return emptySet()
        return effectors.mapNotNull { raw ->
            val map = raw as? Map<*, *> ?: return@mapNotNull null
            coerceString(map["effector_id"] ?: map["effectorId"])
                .trim()
                .lowercase()
                .takeIf { it.isNotBlank() }
        }.toCollection(LinkedHashSet())
    }

    /**
     * A dedicated per-effector map parameter takes precedence. Otherwise the first map in the
     * shared effectors list whose id matches, ignoring case, is used.
     */
    private fun readCanonicalLocomotionEffectorState(
        context: GraphContext,
        effectorId: String
    ): Map<*, *>? {
        (context.getGraphParameter("spark.locomotion.effector.$effectorId") as? Map<*, *>)?.let {
            return it
        }
        val effectors = context.getGraphParameter("spark.locomotion.effectors") as? List<*> ?: return null
        return effectors.filterIsInstance<Map<*, *>>().firstOrNull { map ->
            coerceString(map["effector_id"] ?: map["effectorId"])
                .equals(effectorId, ignoreCase = true)
        }
    }

    /**
     * Builds a target from canonical locomotion state, with the same window gate and path-or-point
     * choice as the legacy reader.
     */
    private fun readCanonicalLocomotionEffectorTarget(
        context: GraphContext,
        effectorId: String
    ): PredictIkVisualTarget? {
        val state = readCanonicalLocomotionEffectorState(context, effectorId) ?: return null
        // visual_progress wins over step_progress. Non-finite values become null and finite ones
        // are clamped to 0..1.
        val progress = coerceFloat(
            state["visual_progress"] ?: state["step_progress"],
            Float.NaN
        ).takeIf { it.isFinite() }?.coerceIn(0f, 1f)
        // Path keys are tried in order: visual_path, active_path, then path.
        val path = coercePath(state["visual_path"] ?: state["active_path"] ?: state["path"])
        val movementActive = coerceBoolean(state["movement_window_active"], false)
        val takeoverActive = coerceBoolean(state["takeover_active"], false)
        val lockPlanarPosition = coerceBoolean(state["lock_planar_position"], false)
        // The source label is upper-cased into the tag, so a missing value gives
        // "RIGPASS_CANONICAL_EFFECTOR".
        val visualSource = coerceString(state["visual_source"], "EFFECTOR")
        val ignoreRestrictedSide = false
        if (!shouldUsePredictIkVisualTarget(path.isNotEmpty(), movementActive, takeoverActive)) {
            return null
        }

        if (path.isNotEmpty()) {
            val sampled = sampleCanonicalVisualPath(path, progress ?: 0f)
            return PredictIkVisualTarget(
                worldPosition = sampled.first,
                normalWorld = sampled.second,
                progress = progress ?: 0f,
                source = "RIGPASS_CANONICAL_${visualSource.uppercase()}",
                lockPlanarPosition = lockPlanarPosition,
                ignoreRestrictedSide = ignoreRestrictedSide
            )
        }

        // Without a path, the state's target_ground point is used, tagged with the canonical
        // target source.
        val target = coerceVec3OrNull(state["target_ground"]) ?: return null
        return PredictIkVisualTarget(
            worldPosition = target,
            normalWorld = null,
            progress = progress ?: 0f,
            source = "RIGPASS_CANONICAL_TARGET",
            lockPlanarPosition = lockPlanarPosition,
            ignoreRestrictedSide = ignoreRestrictedSide
        )
    }

    /**
     * Shared by the canonical and stair readers: Bezier sampling at the fixed swing height, with
     * linear path sampling when that returns null.
     */
    private fun sampleCanonicalVisualPath(
        path: List<FootPathPoint>,
        progress: Float
    ): Pair<Vec3, Vec3?> {
        return PredictIkMath.samplePathWithBezier(path, progress, VISUAL_SWING_HEIGHT)
            ?: PredictIkMath.samplePath(path, progress)
    }

    /**
     * Produces a target only for the side named by the stair visual foot, and only while the stair
     * path or its takeover is active.
     */
    private fun readGenericStairTakeoverTarget(
        context: GraphContext,
        side: String
    ): PredictIkVisualTarget? {
        val visualFoot = coerceString(
            context.getGraphParameter("spark.stair_path.visual_foot"),
            ""
        )
        if (visualFoot.isBlank()) return null
        // The side match ignores case, so "Left" selects the "left" effector.
        if (!visualFoot.equals(side, ignoreCase = true)) return null

        val pathActive = coerceBoolean(context.getGraphParameter("spark.stair_path.active"), false)
        val takeoverActive = coerceBoolean(context.getGraphParameter("spark.stair_path.takeover.active"), false)
        // Either flag is enough; the path must still have points.
        if (!pathActive && !takeoverActive) return null

        val path = coercePath(context.getGraphParameter("spark.stair_path.path"))
        if (path.isEmpty()) return null

        // Unlike the other readers, a missing or non-finite takeover progress gives no target
        // rather than progress 0.
        val progress = coerceFloat(context.getGraphParameter("spark.stair_path.takeover.progress"), Float.NaN)
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: return null
        val sampled = sampleCanonicalVisualPath(path, progress)
        // Stair targets always lock planar position, so the overlay takes the full sampled point
        // instead of only its height.
        return PredictIkVisualTarget(
            worldPosition = sampled.first,
            normalWorld = sampled.second,
            progress = progress,
            source = "RIGPASS_STAIR_PATH",
            lockPlanarPosition = true
        )
    }

    /**
     * Decides which single side, if any, may receive canonical, stair or legacy targets, and keeps
     * latchedRestrictedIkSide across frames.
     */
    private fun resolveRestrictedIkEffectorId(context: GraphContext): String? {
        // Any of the body-path or stair-path active or takeover flags opens the generic stair
        // window.
        val genericStairWindowActive =
            coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.active"), false) ||
                coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.takeover_active"), false) ||
                coerceBoolean(context.getGraphParameter("spark.stair_path.active"), false) ||
                coerceBoolean(context.getGraphParameter("spark.stair_path.takeover.active"), false)
        // The generic window counts for side selection only when the suppression rule does not
        // apply.
        val genericStairEffectorVisualActive =
            genericStairWindowActive && !shouldSuppressGenericStairEffectorVisualTargets(context)
        // A root-motion takeover also counts as a stair window for latching.
        val rootMotionTakeoverActive =
            coerceBoolean(context.getGraphParameter("spark.predict_ik.root_motion_takeover.active"), false)
        val stairWindowActive =
            genericStairEffectorVisualActive ||
                rootMotionTakeoverActive
        val meshWindowActive = context.animController.isMeshCompensationIkRestrictionActive()

        // 当前侧别明确且 stair / mesh 窗口激活时，直接跟随当前目标侧并锁存。
        val currentFocusedSide = if (genericStairEffectorVisualActive) {
            // The body-path visual foot is preferred over the stair visual foot. If neither gives
            // a side, the root-motion takeover effector id is used.
            readRestrictedIkEffectorId(
                context.getGraphParameter("spark.locomotion.body_path.visual_foot")
            ) ?: readRestrictedIkEffectorId(
                context.getGraphParameter("spark.stair_path.visual_foot")
            )
        } else {
            null
        } ?: readRestrictedIkEffectorId(
            context.getGraphParameter("spark.predict_ik.root_motion_takeover.effector_id")
        )
        if (currentFocusedSide != null && (stairWindowActive || meshWindowActive)) {
            latchedRestrictedIkSide = currentFocusedSide
            return currentFocusedSide
        }

        // Example: on one frame the stair window is active with visual foot "Left", so "left" is
        // latched. On the next frame the window is still open but the foot is blank and there is
        // no takeover id, so "left" is returned again.
        if (stairWindowActive) {
            return latchedRestrictedIkSide
        }

        // With no stair window, the latch is cleared. This includes a mesh-only window with no
        // focused side.
        latchedRestrictedIkSide = null
        return null
    }

    /**
     * Gathers every body-path and stair-path flag plus whether each path has points. The
     * suppression decision itself is made by shouldSuppressGenericStairEffectorFootPaths.
     */
    private fun shouldSuppressGenericStairEffectorVisualTargets(context: GraphContext): Boolean {
        val bodyPath = coercePath(context.getGraphParameter("spark.locomotion.body_path.path"))
        val stairPath = coercePath(context.getGraphParameter("spark.stair_path.path"))
        return shouldSuppressGenericStairEffectorFootPaths(
            bodyPathActive = coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.active"), false),
            bodyTakeoverActive = coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.takeover_active"), false),
            bodyHoldActive = coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.hold_active"), false),
            bodyRecoveryStateActive = coerceBoolean(context.getGraphParameter("spark.locomotion.body_path.recovery_state_active"), false),
            stairPathActive = coerceBoolean(context.getGraphParameter("spark.stair_path.active"), false),
            stairTakeoverActive = coerceBoolean(context.getGraphParameter("spark.stair_path.takeover.active"), false),
            stairHoldActive = coerceBoolean(context.getGraphParameter("spark.stair_path.hold.active"), false),
            stairDescentPending = coerceBoolean(context.getGraphParameter("spark.stair_path.descent_pending"), false),
            bodyPathHasPoints = bodyPath.isNotEmpty(),
            stairPathHasPoints = stairPath.isNotEmpty()
        )
    }

    /**
     * Normalizes a raw side value: non-strings coerce with an empty default, trimmed and
     * lowercased, and blank becomes null.
     */
    private fun readRestrictedIkEffectorId(raw: Any?): String? {
        return coerceString(raw, "").trim().lowercase().takeIf { it.isNotBlank() }
    }

    companion object {
        const val IMPL_ID: String = "sparkcore:rigpass_ik_env"
        private val logger = LoggerFactory.getLogger(RigPassIkEnvironmentNode::class.java)
        /**
         * Swing height passed to Bezier path sampling for both the legacy and canonical visual
         * paths.
         */
        private const val VISUAL_SWING_HEIGHT = 0.15
    }
}

/**
 * Unions effector ids from the planner frame result, the locomotion effectors parameter, and the
 * ik_target and foot_lock payload maps, all lowercased and in that order.
 */
fun readPredictIkTypedEffectorIds(context: GraphContext): Set<String> {
    val ids = linkedSetOf<String>()
    readPredictIkPlannerResult(context)
        ?.resultsByEffector
        ?.keys
        ?.forEach { effectorId ->
            ids += effectorId.value.trim().lowercase()
        }

    // The effectors parameter may be a list of maps carrying an id field, or a map keyed by id;
    // any other shape adds nothing.
    val raw = context.getGraphParameter("spark.locomotion.effectors")
    when (raw) {
        is List<*> -> raw.forEach { item ->
            val values = item as? Map<*, *> ?: return@forEach
            val id = values["effector_id"]
                ?: values["effectorId"]
            UpdateNodeSupport.coerceString(id)
                .trim()
                .lowercase()
                .takeIf { it.isNotBlank() }
                ?.let { ids += it }
        }
        is Map<*, *> -> raw.keys.forEach { key ->
            key?.toString()
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
                ?.let { ids += it }
        }
    }

    ids += readTypedCommandPayloadIds(context, "ik_target")
    ids += readTypedCommandPayloadIds(context, "foot_lock")
    return ids
}

/**
 * Priority is an ik_target payload, then a foot_lock payload, then the planner result for the
 * effector. Returns null when none of them yields a target.
 */
fun resolvePredictIkTypedVisualTarget(
    context: GraphContext,
    effectorId: String
): PredictIkVisualTarget? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    // For a typed payload, alpha is clamped into 0..1 and used as progress. A blank payload source
    // falls back to a fixed label.
    resolveTypedIkTarget(context, normalizedEffectorId)?.let { entry ->
        return PredictIkVisualTarget(
            worldPosition = entry.target.position,
            normalWorld = null,
            progress = entry.alpha.coerceIn(0f, 1f),
            source = entry.source.ifBlank { "RIGPASS_TYPED_IK_TARGET" }
        )
    }

    resolveTypedFootLock(context, normalizedEffectorId)?.let { entry ->
        return PredictIkVisualTarget(
            worldPosition = entry.target.position,
            normalWorld = null,
            progress = entry.alpha.coerceIn(0f, 1f),
            source = entry.source.ifBlank { "RIGPASS_TYPED_FOOT_LOCK" }
        )
    }

    // Planner results count as fully progressed (progress 1) and use the support normal when one
    // is present. A result without a ground target gives nothing.
    val result = readPredictIkPlannerEffectorResult(context, normalizedEffectorId) ?: return null
    val target = result.targetGround ?: return null
    return PredictIkVisualTarget(
        worldPosition = target,
        normalWorld = result.support?.normalWorld,
        progress = 1f,
        source = "RIGPASS_PLANNER_RESULT"
    )
}

/**
 * The safe cast returns null when the stored payload is not an IkTargetData.
 */
private fun resolveTypedIkTarget(context: GraphContext, effectorId: String): IkTargetData? {
    return typedPayloadByEffector(context, "ik_target", effectorId) as? IkTargetData
}

private fun resolveTypedFootLock(context: GraphContext, effectorId: String): FootLockData? {
    return typedPayloadByEffector(context, "foot_lock", effectorId) as? FootLockData
}

// Per-effector payload parameter first, then the shared payload map (exact key, then case-insensitive match).
private fun typedPayloadByEffector(context: GraphContext, commandName: String, effectorId: String): Any? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    context.getGraphParameter("spark.command.$commandName.$normalizedEffectorId.payload")?.let { return it }
    val payloads = context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *> ?: return null
    return payloads[normalizedEffectorId]
        ?: payloads.entries.firstOrNull { (key, _) ->
            key?.toString()?.trim()?.equals(normalizedEffectorId, ignoreCase = true) == true
        }?.value
}

/**
 * Returns the lowercased, non-blank keys of the shared payload map for the command. A missing map
 * or one of another type gives an empty set.
 */
private fun readTypedCommandPayloadIds(context: GraphContext, commandName: String): Set<String> {
    return (context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>)
        ?.keys
        ?.mapNotNull { key ->
            key?.toString()
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
        }
        ?.toSet()
        ?: emptySet()
}

/**
 * The predict_ik planner result is preferred over the locomotion one. A value of any other type
 * counts as absent.
 */
private fun readPredictIkPlannerResult(
    context: GraphContext
): PredictIkPlannerFrameResult? {
    return context.getGraphParameter("spark.predict_ik.planner_result") as? PredictIkPlannerFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result") as? PredictIkPlannerFrameResult
}

/**
 * Looks the effector up in the frame result, first with an EffectorId built from the normalized id
 * and then by comparing id values ignoring case. After that it falls back to per-effector result
 * parameters.
 */
private fun readPredictIkPlannerEffectorResult(
    context: GraphContext,
    effectorId: String
): PredictIkPlannerEffectorFrameResult? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    val frameResult = readPredictIkPlannerResult(context)
    frameResult?.resultsByEffector?.get(EffectorId(normalizedEffectorId))?.let { return it }
    frameResult?.resultsByEffector?.entries?.firstOrNull { (id, _) ->
        id.value.equals(normalizedEffectorId, ignoreCase = true)
    }?.value?.let { return it }

    // The predict_ik parameter is tried before the locomotion parameter.
    return context.getGraphParameter("spark.predict_ik.planner_result.$normalizedEffectorId")
        as? PredictIkPlannerEffectorFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result.$normalizedEffectorId")
            as? PredictIkPlannerEffectorFrameResult
}

/**
 * Returns true when either the movement window or the root-motion takeover flag is set.
 */
fun shouldUsePredictIkVisualTarget(
    pathHasPoints: Boolean,
    movementWindowActive: Boolean,
    rootMotionTakeoverActive: Boolean
): Boolean {
    return movementWindowActive || rootMotionTakeoverActive
}

/**
 * Combines a base target and a sampled target in both world and component space by the same rule.
 */
internal fun resolvePredictIkVisualTargetOverride(
    baseWorldTarget: Vec3,
    baseComponentTarget: Vec3,
    sampledWorldTarget: Vec3,
    sampledComponentTarget: Vec3,
    lockPlanarPosition: Boolean
): PredictIkResolvedVisualTarget {
    // When locked, the sampled point is taken whole. Otherwise base x and z are kept and only the
    // sampled y is taken, so an unlocked foot moves only vertically.
    val resolvedWorldTarget = if (lockPlanarPosition) {
        sampledWorldTarget
    } else {
        Vec3(
            baseWorldTarget.x,
            sampledWorldTarget.y,
            baseWorldTarget.z
        )
    }
    val resolvedComponentTarget = if (lockPlanarPosition) {
        sampledComponentTarget
    } else {
        Vec3(
            baseComponentTarget.x,
            sampledComponentTarget.y,
            baseComponentTarget.z
        )
    }
    return PredictIkResolvedVisualTarget(
        worldTarget = resolvedWorldTarget,
        componentTarget = resolvedComponentTarget
    )
}
