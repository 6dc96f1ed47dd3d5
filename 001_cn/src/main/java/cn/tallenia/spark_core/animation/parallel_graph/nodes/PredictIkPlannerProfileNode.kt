/*
 * Turns a loosely typed profile map into planner state that persists across update ticks, and
 * republishes that state as a normalized map. On each update the node reads the ground anchor and
 * forward direction and converts the support entries. It then loads the planner runtime from the
 * update memory store under a key built from the planner key, applies the gait policy and any body
 * plan, refreshes the support snapshot, and stages the runtime back under the same key. Input maps
 * accept snake_case or camelCase keys, and the snake_case name is checked first. Plain evaluation
 * returns an empty map, so real output only comes from update evaluation.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.LegSide
import cn.tallenia.spark_core.animation.predictik.PredictIkBodyPlan
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorRole
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorSpec
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerRuntime
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import cn.tallenia.spark_core.animation.predictik.refreshPredictIkSupportSnapshot
import net.minecraft.world.phys.Vec3

class PredictIkPlannerProfileNode : NodeInstance() {

    /**
     * Marked as stateful for updates because the planner runtime is kept in the update memory
     * store between ticks.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Outside update evaluation the node emits an empty map and never reads or stages planner
     * state.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val profile = UpdateNodeSupport.asMap(getInputOrNull("profile"))
        // If anchor_ground or forward_dir_world is missing or cannot be converted, the tick
        // returns an empty map before the planner is loaded, so nothing is read or staged that
        // tick.
        val anchorGround = UpdateNodeSupport.coerceVec3OrNull(profile["anchor_ground"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        val forwardDirWorld = UpdateNodeSupport.coerceVec3OrNull(profile["forward_dir_world"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any>())

        // A supports value that is not a list yields no supports. Entries that are not maps or
        // lack center_ground are silently dropped by coerceSupportSegment.
        val supportsInput = profile["supports"] as? List<*>
        val plannerSupports = supportsInput?.mapNotNull(::coerceSupportSegment).orEmpty()
        val plannerKey = resolvePlannerKey(context)
        val planner = readPlanner(updateContext, plannerKey)

        // The planner's current policy is passed as the default, so a missing gait_policy
        // parameter keeps the policy from earlier ticks.
        planner.activeGaitPolicyId = getStringParameter("gait_policy", planner.activeGaitPolicyId, context)
        // A body plan is applied only when one resolves; otherwise the planner keeps whatever plan
        // it already holds.
        resolveBodyPlan(context, profile)?.let(planner::configureBodyPlan)

        // The physics tick is passed as the current game tick. The anchor advance threshold
        // defaults to 0.1 when the parameter is absent.
        val stableSupports = refreshPredictIkSupportSnapshot(
            planner = planner,
            supports = plannerSupports,
            anchorGround = anchorGround,
            currentGameTick = updateContext.physicsTick,
            anchorAdvanceThreshold = getFloatParameter("anchor_advance_threshold", 0.1f, context).toDouble(),
        )

        // Staging after the refresh stores the mutated runtime under the same memory key it was
        // read from.
        writePlanner(updateContext, plannerKey, planner)

        // linkedMapOf keeps the output keys in this order. The body plan comes from the planner,
        // so it reflects a plan configured on an earlier tick when none was supplied now.
        return NodeOutput.fromAny(
            linkedMapOf<String, Any?>(
                "planner_key" to plannerKey,
                "planner_profile_version" to planner.profileVersion,
                "planner_last_rebuild_reason" to planner.lastRebuildReason,
                "planner_conflict_resolution_reason" to planner.conflictResolutionReason,
                "anchor_ground" to anchorGround,
                "forward_dir_world" to forwardDirWorld,
                "body_plan" to toBodyPlanMap(planner.bodyPlan),
                "supports" to stableSupports.map(::toSupportMap),
            )
        )
    }

    /**
     * The planner_key input port takes precedence over the parameter of the same name. The value
     * "predict_ik.default" is handed to coerceString as its fallback.
     */
    private fun resolvePlannerKey(context: GraphContext): String {
        val explicit = UpdateNodeSupport.readAny(getInputOrNull("planner_key"))
            ?: getParameter("planner_key", context)
        return UpdateNodeSupport.coerceString(explicit, "predict_ik.default")
    }

    /**
     * When nothing is stored under the key, for example on the first tick for that key, a fresh
     * runtime is created.
     */
    private fun readPlanner(updateContext: UpdateContext, plannerKey: String): PredictIkPlannerRuntime {
        return updateContext.memoryStore.read<PredictIkPlannerRuntime>(plannerMemoryKey(plannerKey))
            ?: PredictIkPlannerRuntime()
    }

    private fun writePlanner(
        updateContext: UpdateContext,
        plannerKey: String,
        planner: PredictIkPlannerRuntime,
    ) {
        updateContext.memoryStore.stage(plannerMemoryKey(plannerKey), planner)
    }

    /**
     * For example, the planner key "left" maps to "predict_ik.planner.left", so different keys
     * keep separate planner state.
     */
    private fun plannerMemoryKey(plannerKey: String): String {
        return "predict_ik.planner.$plannerKey"
    }

    /**
     * Only center_ground is required. supportY falls back to the center's y, laneMask defaults to
     * Int.MAX_VALUE, and clearance is read only from "clearance" and only when it is a Number.
     */
    private fun coerceSupportSegment(value: Any?): SupportSegment? {
        val map = value as? Map<*, *> ?: return null
        val centerGround = UpdateNodeSupport.coerceVec3OrNull(map["center_ground"] ?: map["centerGround"])
            ?: return null
        return SupportSegment(
            supportId = UpdateNodeSupport.coerceString(map["support_id"] ?: map["supportId"]),
            startS = UpdateNodeSupport.coerceDouble(map["start_s"] ?: map["startS"]),
            endS = UpdateNodeSupport.coerceDouble(map["end_s"] ?: map["endS"]),
            supportY = UpdateNodeSupport.coerceDouble(map["support_y"] ?: map["supportY"], centerGround.y),
            centerGround = centerGround,
            normalWorld = UpdateNodeSupport.coerceVec3OrNull(map["normal_world"] ?: map["normalWorld"]),
            clearance = (map["clearance"] as? Number)?.toDouble(),
            laneMask = UpdateNodeSupport.coerceInt(map["lane_mask"] ?: map["laneMask"], Int.MAX_VALUE),
        )
    }

    /**
     * Precedence order is the body_plan input port, then profile body_plan, then profile bodyPlan,
     * then the body_plan parameter. A null at any step falls through to the next.
     */
    private fun resolveBodyPlan(context: GraphContext, profile: Map<String, Any?>): PredictIkBodyPlan? {
        val raw = UpdateNodeSupport.readAny(getInputOrNull("body_plan"))
            ?: profile["body_plan"]
            ?: profile["bodyPlan"]
            ?: getParameter("body_plan", context)
        return coerceBodyPlan(raw)
    }

    /**
     * Returns null when the value is not a map, has no effectors list, or none of its effectors
     * convert. A blank body_id becomes "biped", and the result is passed through
     * withoutDuplicateEffectors.
     */
    private fun coerceBodyPlan(value: Any?): PredictIkBodyPlan? {
        val map = value as? Map<*, *> ?: return null
        val effectorsRaw = map["effectors"] as? List<*> ?: return null
        val effectors = effectorsRaw.mapNotNull(::coerceEffectorSpec)
        if (effectors.isEmpty()) return null
        return PredictIkBodyPlan(
            bodyId = UpdateNodeSupport.coerceString(map["body_id"] ?: map["bodyId"], "biped").ifBlank { "biped" },
            effectors = effectors,
        ).withoutDuplicateEffectors()
    }

    /**
     * The id is taken from effector_id, effectorId or id in that order, and a blank id rejects the
     * whole entry. A missing side or role passes an empty string to fromString.
     * default_preferred_distance defaults to NaN, so the takeIf turns both an absent value and an
     * infinite one into null.
     */
    private fun coerceEffectorSpec(value: Any?): PredictIkEffectorSpec? {
        val map = value as? Map<*, *> ?: return null
        val effectorIdRaw = UpdateNodeSupport.coerceString(map["effector_id"] ?: map["effectorId"] ?: map["id"])
        if (effectorIdRaw.isBlank()) return null
        return PredictIkEffectorSpec(
            effectorId = EffectorId(effectorIdRaw),
            side = LegSide.fromString(UpdateNodeSupport.coerceString(map["side"], "")),
            role = PredictIkEffectorRole.fromString(UpdateNodeSupport.coerceString(map["role"], "")),
            attachmentBone = cleanString(map["attachment_bone"] ?: map["attachmentBone"]),
            ikTargetBone = cleanString(map["ik_target_bone"] ?: map["ikTargetBone"]),
            restOffsetLocal = UpdateNodeSupport.coerceVec3(map["rest_offset_local"] ?: map["restOffsetLocal"], Vec3.ZERO),
            scanOriginOffsetLocal = UpdateNodeSupport.coerceVec3(map["scan_origin_offset_local"] ?: map["scanOriginOffsetLocal"], Vec3.ZERO),
            scanDirectionBiasLocal = UpdateNodeSupport.coerceVec3(map["scan_direction_bias_local"] ?: map["scanDirectionBiasLocal"], Vec3.ZERO),
            laneMask = UpdateNodeSupport.coerceInt(map["lane_mask"] ?: map["laneMask"], Int.MAX_VALUE),
            priority = UpdateNodeSupport.coerceInt(map["priority"], 0),
            pairGroup = cleanString(map["pair_group"] ?: map["pairGroup"]),
            phaseGroup = cleanString(map["phase_group"] ?: map["phaseGroup"]),
            neighborIds = coerceEffectorIds(map["neighbor_ids"] ?: map["neighborIds"]),
            diagonalIds = coerceEffectorIds(map["diagonal_ids"] ?: map["diagonalIds"]),
            horizontalPairId = cleanString(map["horizontal_pair_id"] ?: map["horizontalPairId"])?.let(::EffectorId),
            searchProfileId = cleanString(map["search_profile_id"] ?: map["searchProfileId"]),
            defaultPreferredDistance = UpdateNodeSupport.coerceDouble(
                map["default_preferred_distance"] ?: map["defaultPreferredDistance"],
                Double.NaN,
            ).takeIf(Double::isFinite),
        )
    }

    /**
     * Accepts a list or a delimited string. For example, "a, b;c" splits into "a", "", "b", "c",
     * and cleanString drops the blank, leaving a, b, c. The linked set keeps first-seen order and
     * removes repeats. Any other type gives an empty set.
     */
    private fun coerceEffectorIds(value: Any?): Set<EffectorId> {
        val rawIds = when (value) {
            is List<*> -> value.mapNotNull(::cleanString)
            is String -> value.split(',', ';', ' ').mapNotNull(::cleanString)
            else -> emptyList()
        }
        return rawIds.map(::EffectorId).toCollection(linkedSetOf())
    }

    /**
     * Trimming happens before the blank check, so whitespace-only values become null.
     */
    private fun cleanString(value: Any?): String? {
        return UpdateNodeSupport.coerceString(value).trim().ifBlank { null }
    }

    /**
     * The keys match the snake_case names read by coerceSupportSegment, so an emitted support map
     * can be read back as a support entry.
     */
    private fun toSupportMap(support: SupportSegment): Map<String, Any?> {
        return linkedMapOf(
            "support_id" to support.supportId,
            "start_s" to support.startS,
            "end_s" to support.endS,
            "support_y" to support.supportY,
            "center_ground" to support.centerGround,
            "normal_world" to support.normalWorld,
            "clearance" to support.clearance,
            "lane_mask" to support.laneMask,
        )
    }

    private fun toBodyPlanMap(bodyPlan: PredictIkBodyPlan): Map<String, Any?> {
        return linkedMapOf(
            "body_id" to bodyPlan.bodyId,
            "effectors" to bodyPlan.effectors.map(::toEffectorSpecMap),
        )
    }

    /**
     * The keys match the snake_case names read by coerceEffectorSpec, so the emitted body plan can
     * be fed back in as a body_plan input. Id sets are flattened to their string values, and side
     * is emitted as null when unset.
     */
    private fun toEffectorSpecMap(spec: PredictIkEffectorSpec): Map<String, Any?> {
        return linkedMapOf(
            "effector_id" to spec.effectorId.value,
            "side" to spec.side?.name,
            "role" to spec.role.name,
            "attachment_bone" to spec.attachmentBone,
            "ik_target_bone" to spec.ikTargetBone,
            "rest_offset_local" to spec.restOffsetLocal,
            "scan_origin_offset_local" to spec.scanOriginOffsetLocal,
            "scan_direction_bias_local" to spec.scanDirectionBiasLocal,
            "lane_mask" to spec.laneMask,
            "priority" to spec.priority,
            "pair_group" to spec.pairGroup,
            "phase_group" to spec.phaseGroup,
            "neighbor_ids" to spec.neighborIds.map(EffectorId::value),
            "diagonal_ids" to spec.diagonalIds.map(EffectorId::value),
            "horizontal_pair_id" to spec.horizontalPairId?.value,
            "search_profile_id" to spec.searchProfileId,
            "default_preferred_distance" to spec.defaultPreferredDistance,
        )
    }

    /**
     * Every port is optional, and the only output port is named profile.
     */
    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("profile", DataType.ANY, isRequired = false),
            PortDefinition("planner_key", DataType.ANY, isRequired = false),
            PortDefinition("body_plan", DataType.ANY, isRequired = false),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("profile", DataType.ANY, isRequired = false)
        )
    }
}
