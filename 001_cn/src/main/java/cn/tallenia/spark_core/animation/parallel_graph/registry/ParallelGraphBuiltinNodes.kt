/*
 * Fills the shared NodeRegistry with the built-in node implementations of the parallel graph. Each
 * binding pairs a string implementation ID with the KClass of a NodeInstance subtype. registerAll
 * runs a fixed, hand-written sequence of registerIfAbsent calls. Each call first asks
 * NodeRegistry.isRegistered about its own ID and returns early when that reports true, so a
 * binding made elsewhere beforehand stays in place and only the missing IDs are added. Only class
 * references are handed to the registry, never instances. Apart from the registry calls, the
 * object keeps no state besides its logger.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import cn.velvatec.action.graph.nodes.ActionSectionJumpNode
import cn.velvatec.action.graph.nodes.ActionSlotNode
import cn.velvatec.animation.parallel_graph.nodes.TargetHeightAlignNode
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ActiveAnimationBlendNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ActiveAnimationNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ActiveAnimationTriggerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AddNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AdvanceTimeByDistanceMatchingNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AndNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AppendPathPointNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AxisMaskApplyNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.AxisMaskMakeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BezierSegmentNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.Blend1DNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.Blend2Node
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BlendPoseByEnumNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BlendScoresNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BlendSpacePlayerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BlendWithProfileNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.BreakVec3Node
import cn.tallenia.spark_core.animation.parallel_graph.nodes.CapsuleHeightPlanNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClampNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClearanceTestNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.CollisionMaskSelectNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.CooldownNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.DamagedAnimationPlayerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.DebounceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.DebugDrawOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.DistanceMatchTimeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.DynamicWeightNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.EdgeTriggerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.EmaFilterNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.EntityHeightOverrideOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.EntityMotionSnapshotNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.EulerToQuatNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ExpiryWindowNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FabrikIKNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FilterCandidatesNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FloatInRangeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FootAlignToSurfaceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FootLockNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FootLockOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FootPlantedDetectorNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ForwardObstacleProbeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.GameplayEventOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.GraphParamWriteNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.GreaterNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.GroundProbeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.HasGameplayTagNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.HeadLookControlNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.HeadroomTestNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.HoldLastValidNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.HysteresisNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IKNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IkFootInfoNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IkTargetFromSurfaceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IkTargetOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IntegratorNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.InverseTransformPointNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.IsNotifyStateActiveNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LatchNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LayerMixerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LayeredBlendNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LegIKNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ListFilterNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ListFirstNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ListSortNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LocomotionFacingOwnerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LocomotionStateOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.LookAtNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MakeCandidateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MakePathNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MakeVec3Node
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MaxNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.McTickGateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MeshBufferEnvelopeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MeshCompOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MoLangModifierNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ModifyBoneNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ModifyCurveNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MoveIntentResolverNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MovementConstraintOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MultiWayBlendNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.MultiplyNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.NetworkPredictionOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.NotNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.OrNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.OrientationWarpNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathClosestPointNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathLengthNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathProjectProgressNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathSampleNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathSmoothNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PathTangentNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PelvisOffsetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PhasePlayRateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PhaseWindowNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PlayRateOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PlayerSpeedTransitionNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PoseCacheNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PoseSpaceConvertNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PredictIkPlannerProfileNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PredictIkStepPathNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PredictIkSupportProfileNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PredictIkSupportSelectNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PredictIkSupportTargetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PreserveWorldTransformNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PrevValueNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PrioritySelectNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ProjectToSurfaceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.QuatFromAxesNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.QuatSlerpNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.QuatToEulerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RateLimitNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RaycastNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadBoneTransformNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadCapsuleNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadCurveNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadDistanceCurveNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadEntityMotionNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadGameplayTagsNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadGraphParamNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadIkEnvironmentNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadInputIntentNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadNetworkRoleNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadParameterChannelNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadRootMotionConfigNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadRootMotionDeltaNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadRuntimeStateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ReadSyncMarkerPhaseNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RecentStepUpReducerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RejectRecentCandidateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RerouteNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RigPassIkEnvironmentNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RigPassOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RootBoneWarpNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RootMotionApplyNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RootMotionOverrideOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RootMotionSweepNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SampleTimeOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SampleTimeOverrideNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ScoreCandidateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SelectCandidateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SelectHigherNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SelectNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ShapeCastNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SignatureHashNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SingleWriterResolverNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SlideAlongSurfaceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SmoothDampNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SortCandidatesNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SpaceConvertPositionNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SpaceConvertRotationNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StairProbeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StairTakeoverPathNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StateMachineNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownPrimitiveTemplateSliceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplateCommandOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplateFootLockNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplateIkTargetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplateMeshEnvelopeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplatePathNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepDownTemplateStairPathStateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepHeightProbeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpPrimitiveTemplateSliceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplateCommandOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplateFootLockNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplateIkTargetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplateMeshEnvelopeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplatePathNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StepUpTemplateStairPathStateNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StrideScaleFromTargetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StrideScaleOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StrideWarpNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SubGraphNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SubtractNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SupportGeometryOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SurfaceFrameNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.SyncGroupPhaseResetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TableGetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TableSetNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TargetLatchNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TelemetryOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TemplateComparisonDebugNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TemplateComparisonNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TimerNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TransformBreakNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TransformMakeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TransformPointNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TransitionPoseEvaluatorNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.TwoBoneIkNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ValueNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecCrossNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecDistanceNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecDotNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecLengthNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecLerpNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecNormalizeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecProjectNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.VecProjectOnPlaneNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.WalkableSurfaceProbeNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.WasNotifyTriggeredNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.WriteRuntimeStateNode
import kotlin.reflect.KClass
import org.slf4j.LoggerFactory

/** 将并行图的内置节点实现注册到 [NodeRegistry]，已注册的 ID 会被跳过。 */
object ParallelGraphBuiltinNodes {
    /**
     * Named after this object's class, so the per-registration debug lines from registerIfAbsent
     * can be enabled or filtered by that logger name on their own. Nothing here logs above debug
     * level.
     */
    private val logger = LoggerFactory.getLogger(ParallelGraphBuiltinNodes::class.java)

    /**
     * Calls registerIfAbsent once per entry, from top to bottom. Suppose other code has already
     * bound "sparkcore:clip" before this runs: that binding is left alone and ClipNode is not
     * registered under it, while all remaining IDs are still filled. A second call skips every ID
     * that the registry reports as present after the first run. The method returns nothing and
     * does not report which IDs were skipped, so the debug log is the only record of what was
     * actually added. An exception thrown by NodeRegistry.register is not caught here, so it ends
     * the sequence and leaves every later ID unregistered.
     */
    fun registerAll() {
        // The string is the registry key and the class literal is what gets stored under it. The
        // parameter type KClass<out NodeInstance> means an entry naming a class that does not
        // extend NodeInstance fails to compile, rather than failing when the ID is later used.
        registerIfAbsent("sparkcore:clip", ClipNode::class)
        // An ID in the sparkcore namespace bound to a class from the cn.velvatec packages. The ID
        // namespace and the class package need not match.
        registerIfAbsent("sparkcore:action_slot", ActionSlotNode::class)
        // Many IDs are snake_case forms of their class names, such as "sparkcore:float_in_range"
        // for FloatInRangeNode. The mapping is still spelled out by hand, though. Renaming a class
        // leaves its ID unchanged, and editing an ID string changes the key the class is stored
        // under.
        registerIfAbsent("sparkcore:value", ValueNode::class)
        registerIfAbsent("sparkcore:dynamic_weight", DynamicWeightNode::class)
        // The not, greater, and, or and select entries each bind their own key. Because each call
        // checks only its own ID, an external binding for "sparkcore:and" would not stop
        // "sparkcore:or" or any other entry here from being registered.
        registerIfAbsent("sparkcore:not", NotNode::class)
        registerIfAbsent("sparkcore:greater", GreaterNode::class)
        registerIfAbsent("sparkcore:and", AndNode::class)
        registerIfAbsent("sparkcore:or", OrNode::class)
        registerIfAbsent("sparkcore:select", SelectNode::class)
        registerIfAbsent("sparkcore:add", AddNode::class)
        registerIfAbsent("sparkcore:subtract", SubtractNode::class)
        registerIfAbsent("sparkcore:multiply", MultiplyNode::class)
        registerIfAbsent("sparkcore:clamp", ClampNode::class)
        registerIfAbsent("sparkcore:max", MaxNode::class)
        registerIfAbsent("sparkcore:float_in_range", FloatInRangeNode::class)
        registerIfAbsent("sparkcore:select_higher", SelectHigherNode::class)
        // Grouping entries by topic has no effect on the result. Each call checks and registers
        // only its own ID, so within this method moving a line changes only the order of the debug
        // messages, provided its ID stays unique in the list. If the same ID were listed twice,
        // the second call would find it registered by the first and would be skipped.
        registerIfAbsent("sparkcore:state_machine", StateMachineNode::class)
        registerIfAbsent("sparkcore:transition_pose_evaluator", TransitionPoseEvaluatorNode::class)
        // The blend entries bind six differently named classes under six keys. They include
        // "sparkcore:blend_2" for Blend2Node and "sparkcore:blend_1d" for Blend1DNode, where the
        // digit in the class name becomes a separate underscore-joined token in the ID.
        registerIfAbsent("sparkcore:blend_2", Blend2Node::class)
        registerIfAbsent("sparkcore:blend_1d", Blend1DNode::class)
        registerIfAbsent("sparkcore:blend_space_player", BlendSpacePlayerNode::class)
        registerIfAbsent("sparkcore:blend_pose_by_enum", BlendPoseByEnumNode::class)
        registerIfAbsent("sparkcore:multi_way_blend", MultiWayBlendNode::class)
        registerIfAbsent("sparkcore:blend_with_profile", BlendWithProfileNode::class)
        registerIfAbsent("sparkcore:reroute", RerouteNode::class)
        registerIfAbsent("sparkcore:layered_blend", LayeredBlendNode::class)
        registerIfAbsent("sparkcore:layer_mixer", LayerMixerNode::class)
        registerIfAbsent("sparkcore:orientation_warp", OrientationWarpNode::class)
        registerIfAbsent("sparkcore:stride_warp", StrideWarpNode::class)
        registerIfAbsent("sparkcore:molang_modifier", MoLangModifierNode::class)
        // Here the ID leaves out part of the class name: "sparkcore:advance_time_by_distance"
        // binds AdvanceTimeByDistanceMatchingNode. A text search for the ID will therefore not
        // lead to the class by name, and the reverse is also true.
        registerIfAbsent("sparkcore:advance_time_by_distance", AdvanceTimeByDistanceMatchingNode::class)
        registerIfAbsent("sparkcore:sub_graph", SubGraphNode::class)
        registerIfAbsent("sparkcore:pelvis_offset", PelvisOffsetNode::class)
        // "sparkcore:ik", "sparkcore:fabrik_ik", "sparkcore:leg_ik" and, further down,
        // "sparkcore:two_bone_ik" are registered as four unrelated keys with four classes. This
        // method gives them no shared family or fallback, and each one is skipped or added on its
        // own.
        registerIfAbsent("sparkcore:ik", IKNode::class)
        registerIfAbsent("sparkcore:fabrik_ik", FabrikIKNode::class)
        registerIfAbsent("sparkcore:leg_ik", LegIKNode::class)
        registerIfAbsent("sparkcore:modify_bone", ModifyBoneNode::class)
        registerIfAbsent("sparkcore:modify_curve", ModifyCurveNode::class)
        registerIfAbsent("sparkcore:look_at", LookAtNode::class)
        // This entry uses the "dbe_npc" namespace instead of "sparkcore". The whole string is the
        // key passed to isRegistered and register, so the class is bound only as
        // "dbe_npc:target_height_align". A "sparkcore:"-prefixed form of that name is not bound by
        // this method.
        registerIfAbsent("dbe_npc:target_height_align", TargetHeightAlignNode::class)
        registerIfAbsent("sparkcore:entity_motion_snapshot", EntityMotionSnapshotNode::class)
        registerIfAbsent("sparkcore:move_intent_resolver", MoveIntentResolverNode::class)
        // prev_value, mc_tick_gate and edge_trigger are registered as classes only. Whether any
        // state they hold lives per instance is decided by whoever creates instances from the
        // registry, not by this registration step.
        registerIfAbsent("sparkcore:prev_value", PrevValueNode::class)
        registerIfAbsent("sparkcore:mc_tick_gate", McTickGateNode::class)
        registerIfAbsent("sparkcore:edge_trigger", EdgeTriggerNode::class)
        // The ID prefix "action_" does not follow the class name here. "sparkcore:action_trigger"
        // binds ActiveAnimationTriggerNode, and "sparkcore:action_blend" a few entries below binds
        // ActiveAnimationBlendNode. Meanwhile "sparkcore:active_animation" keeps the class
        // wording.
        registerIfAbsent("sparkcore:action_trigger", ActiveAnimationTriggerNode::class)
        // ActionSectionJumpNode, like ActionSlotNode above, is imported from
        // cn.velvatec.action.graph.nodes rather than from the spark_core nodes package. Moving or
        // renaming that package requires changing the import here, not the ID.
        registerIfAbsent("sparkcore:action_section_jump", ActionSectionJumpNode::class)
        registerIfAbsent("sparkcore:active_animation", ActiveAnimationNode::class)
        registerIfAbsent("sparkcore:action_blend", ActiveAnimationBlendNode::class)
        registerIfAbsent("sparkcore:hold_last_valid", HoldLastValidNode::class)
        registerIfAbsent("sparkcore:graph_param_write", GraphParamWriteNode::class)
        registerIfAbsent("sparkcore:locomotion_facing_owner", LocomotionFacingOwnerNode::class)
        registerIfAbsent("sparkcore:head_look_control", HeadLookControlNode::class)
        // SyncGroupPhaseResetNode is bound here and bound again near the end under
        // "sparkcore:sync_phase_output". The two IDs are checked independently. If only one of
        // them was registered elsewhere with another class, the other still receives
        // SyncGroupPhaseResetNode from this method.
        registerIfAbsent("sparkcore:sync_group_phase_reset", SyncGroupPhaseResetNode::class)
        // table_get and table_set, like the list_ entries that follow, are separate keys.
        // Registering the setter does not imply the getter, and an external binding of one leaves
        // the built-in for the other to be added here.
        registerIfAbsent("sparkcore:table_get", TableGetNode::class)
        registerIfAbsent("sparkcore:table_set", TableSetNode::class)
        registerIfAbsent("sparkcore:list_filter", ListFilterNode::class)
        registerIfAbsent("sparkcore:list_sort", ListSortNode::class)
        registerIfAbsent("sparkcore:list_first", ListFirstNode::class)
        registerIfAbsent("sparkcore:path_length", PathLengthNode::class)
        registerIfAbsent("sparkcore:path_project_progress", PathProjectProgressNode::class)
        registerIfAbsent("sparkcore:path_sample", PathSampleNode::class)
        // The five predict_ik entries run in a fixed sequence but do not depend on each other
        // here. Each is skipped or registered on its own, so a prior binding of one of these IDs
        // does not prevent the other four from being added.
        registerIfAbsent("sparkcore:predict_ik_planner_profile", PredictIkPlannerProfileNode::class)
        registerIfAbsent("sparkcore:predict_ik_support_profile", PredictIkSupportProfileNode::class)
        registerIfAbsent("sparkcore:predict_ik_support_select", PredictIkSupportSelectNode::class)
        registerIfAbsent("sparkcore:predict_ik_support_target", PredictIkSupportTargetNode::class)
        registerIfAbsent("sparkcore:predict_ik_step_path", PredictIkStepPathNode::class)
        registerIfAbsent("sparkcore:stair_probe", StairProbeNode::class)
        registerIfAbsent("sparkcore:stair_takeover_path", StairTakeoverPathNode::class)
        registerIfAbsent("sparkcore:recent_step_up_reducer", RecentStepUpReducerNode::class)
        registerIfAbsent("sparkcore:mesh_buffer_envelope", MeshBufferEnvelopeNode::class)
        // MeshCompOutputNode is registered here as "sparkcore:mesh_comp_output" and again near the
        // end as "sparkcore:mesh_offset_output". Both keys store the same class. Renaming or
        // removing the class therefore affects both IDs, while removing one line affects only its
        // own ID.
        registerIfAbsent("sparkcore:mesh_comp_output", MeshCompOutputNode::class)
        // The read_ entries only store class references. Nothing is read from an entity, capsule
        // or bone at registration time, so registerAll can run before any such data exists.
        registerIfAbsent("sparkcore:read_entity_motion", ReadEntityMotionNode::class)
        registerIfAbsent("sparkcore:read_input_intent", ReadInputIntentNode::class)
        registerIfAbsent("sparkcore:read_capsule", ReadCapsuleNode::class)
        registerIfAbsent("sparkcore:read_bone_transform", ReadBoneTransformNode::class)
        registerIfAbsent("sparkcore:read_root_motion_delta", ReadRootMotionDeltaNode::class)
        registerIfAbsent("sparkcore:read_root_motion_config", ReadRootMotionConfigNode::class)
        registerIfAbsent("sparkcore:read_distance_curve", ReadDistanceCurveNode::class)
        registerIfAbsent("sparkcore:read_curve", ReadCurveNode::class)
        registerIfAbsent("sparkcore:read_sync_marker_phase", ReadSyncMarkerPhaseNode::class)
        registerIfAbsent("sparkcore:read_ik_environment", ReadIkEnvironmentNode::class)
        registerIfAbsent("sparkcore:read_network_role", ReadNetworkRoleNode::class)
        registerIfAbsent("sparkcore:read_gameplay_tags", ReadGameplayTagsNode::class)
        registerIfAbsent("sparkcore:has_gameplay_tag", HasGameplayTagNode::class)
        registerIfAbsent("sparkcore:was_notify_triggered", WasNotifyTriggeredNode::class)
        registerIfAbsent("sparkcore:is_notify_state_active", IsNotifyStateActiveNode::class)
        // read_runtime_state and write_runtime_state are bound as two keys with two classes.
        // Nothing here pairs them, so one can be overridden by an earlier external registration
        // while the other keeps its built-in class.
        registerIfAbsent("sparkcore:read_runtime_state", ReadRuntimeStateNode::class)
        registerIfAbsent("sparkcore:write_runtime_state", WriteRuntimeStateNode::class)
        registerIfAbsent("sparkcore:read_graph_param", ReadGraphParamNode::class)
        registerIfAbsent("sparkcore:damaged_animation_player", DamagedAnimationPlayerNode::class)
        registerIfAbsent("sparkcore:read_parameter_channel", ReadParameterChannelNode::class)
        // raycast, shape_cast and the probe and test entries below are likewise bound by class
        // only. Registration does not touch world or collision data.
        registerIfAbsent("sparkcore:raycast", RaycastNode::class)
        registerIfAbsent("sparkcore:shape_cast", ShapeCastNode::class)
        registerIfAbsent("sparkcore:root_motion_sweep", RootMotionSweepNode::class)
        registerIfAbsent("sparkcore:slide_along_surface", SlideAlongSurfaceNode::class)
        registerIfAbsent("sparkcore:ground_probe", GroundProbeNode::class)
        registerIfAbsent("sparkcore:walkable_surface_probe", WalkableSurfaceProbeNode::class)
        registerIfAbsent("sparkcore:forward_obstacle_probe", ForwardObstacleProbeNode::class)
        registerIfAbsent("sparkcore:clearance_test", ClearanceTestNode::class)
        registerIfAbsent("sparkcore:headroom_test", HeadroomTestNode::class)
        registerIfAbsent("sparkcore:collision_mask_select", CollisionMaskSelectNode::class)
        registerIfAbsent("sparkcore:step_height_probe", StepHeightProbeNode::class)
        registerIfAbsent("sparkcore:project_to_surface", ProjectToSurfaceNode::class)
        registerIfAbsent("sparkcore:surface_frame", SurfaceFrameNode::class)
        // The vector, quaternion and transform entries follow the plain snake_case pattern, such
        // as "sparkcore:vec_project_on_plane" for VecProjectOnPlaneNode. "sparkcore:make_vec3" and
        // "sparkcore:break_vec3" keep the digit joined to "vec".
        registerIfAbsent("sparkcore:make_vec3", MakeVec3Node::class)
        registerIfAbsent("sparkcore:break_vec3", BreakVec3Node::class)
        registerIfAbsent("sparkcore:vec_length", VecLengthNode::class)
        registerIfAbsent("sparkcore:vec_normalize", VecNormalizeNode::class)
        registerIfAbsent("sparkcore:vec_dot", VecDotNode::class)
        registerIfAbsent("sparkcore:vec_cross", VecCrossNode::class)
        registerIfAbsent("sparkcore:vec_distance", VecDistanceNode::class)
        registerIfAbsent("sparkcore:vec_project", VecProjectNode::class)
        registerIfAbsent("sparkcore:vec_project_on_plane", VecProjectOnPlaneNode::class)
        registerIfAbsent("sparkcore:vec_lerp", VecLerpNode::class)
        registerIfAbsent("sparkcore:quat_from_axes", QuatFromAxesNode::class)
        registerIfAbsent("sparkcore:quat_slerp", QuatSlerpNode::class)
        registerIfAbsent("sparkcore:axis_mask_make", AxisMaskMakeNode::class)
        registerIfAbsent("sparkcore:axis_mask_apply", AxisMaskApplyNode::class)
        registerIfAbsent("sparkcore:quat_to_euler", QuatToEulerNode::class)
        registerIfAbsent("sparkcore:euler_to_quat", EulerToQuatNode::class)
        registerIfAbsent("sparkcore:transform_make", TransformMakeNode::class)
        registerIfAbsent("sparkcore:transform_break", TransformBreakNode::class)
        registerIfAbsent("sparkcore:transform_point", TransformPointNode::class)
        registerIfAbsent("sparkcore:inverse_transform_point", InverseTransformPointNode::class)
        registerIfAbsent("sparkcore:space_convert_position", SpaceConvertPositionNode::class)
        registerIfAbsent("sparkcore:space_convert_rotation", SpaceConvertRotationNode::class)
        // The path entries, from make_path through bezier_segment, are registered as independent
        // keys. Any chaining between them happens in the graphs that use the IDs, not in this
        // method.
        registerIfAbsent("sparkcore:make_path", MakePathNode::class)
        registerIfAbsent("sparkcore:append_path_point", AppendPathPointNode::class)
        registerIfAbsent("sparkcore:path_closest_point", PathClosestPointNode::class)
        registerIfAbsent("sparkcore:path_tangent", PathTangentNode::class)
        registerIfAbsent("sparkcore:path_smooth", PathSmoothNode::class)
        registerIfAbsent("sparkcore:bezier_segment", BezierSegmentNode::class)
        // The candidate entries, from make_candidate through select_candidate, appear here in the
        // order a candidate list would naturally pass through them. Within this method, however,
        // that order only fixes the sequence of debug messages, because each call stands alone.
        registerIfAbsent("sparkcore:make_candidate", MakeCandidateNode::class)
        registerIfAbsent("sparkcore:score_candidate", ScoreCandidateNode::class)
        registerIfAbsent("sparkcore:blend_scores", BlendScoresNode::class)
        registerIfAbsent("sparkcore:reject_recent_candidate", RejectRecentCandidateNode::class)
        registerIfAbsent("sparkcore:filter_candidates", FilterCandidatesNode::class)
        registerIfAbsent("sparkcore:sort_candidates", SortCandidatesNode::class)
        registerIfAbsent("sparkcore:select_candidate", SelectCandidateNode::class)
        registerIfAbsent("sparkcore:target_latch", TargetLatchNode::class)
        registerIfAbsent("sparkcore:signature_hash", SignatureHashNode::class)
        // latch, hysteresis, debounce, cooldown and timer are registered by class only. Any
        // counters or held values they keep exist in instances created later, not in this object.
        registerIfAbsent("sparkcore:latch", LatchNode::class)
        registerIfAbsent("sparkcore:hysteresis", HysteresisNode::class)
        registerIfAbsent("sparkcore:debounce", DebounceNode::class)
        registerIfAbsent("sparkcore:cooldown", CooldownNode::class)
        registerIfAbsent("sparkcore:timer", TimerNode::class)
        registerIfAbsent("sparkcore:phase_window", PhaseWindowNode::class)
        registerIfAbsent("sparkcore:phase_play_rate", PhasePlayRateNode::class)
        registerIfAbsent("sparkcore:stride_scale_from_target", StrideScaleFromTargetNode::class)
        registerIfAbsent("sparkcore:distance_match_time", DistanceMatchTimeNode::class)
        registerIfAbsent("sparkcore:sample_time_override", SampleTimeOverrideNode::class)
        registerIfAbsent("sparkcore:smooth_damp", SmoothDampNode::class)
        registerIfAbsent("sparkcore:ema_filter", EmaFilterNode::class)
        registerIfAbsent("sparkcore:rate_limit", RateLimitNode::class)
        registerIfAbsent("sparkcore:integrator", IntegratorNode::class)
        registerIfAbsent("sparkcore:priority_select", PrioritySelectNode::class)
        registerIfAbsent("sparkcore:expiry_window", ExpiryWindowNode::class)
        registerIfAbsent("sparkcore:single_writer_resolver", SingleWriterResolverNode::class)
        // foot_lock here and foot_lock_output further down are different keys bound to different
        // classes, FootLockNode and FootLockOutputNode. The "_output" suffix is part of the key
        // string, not a variant the registry derives.
        registerIfAbsent("sparkcore:foot_lock", FootLockNode::class)
        registerIfAbsent("sparkcore:preserve_world_transform", PreserveWorldTransformNode::class)
        registerIfAbsent("sparkcore:foot_align_to_surface", FootAlignToSurfaceNode::class)
        registerIfAbsent("sparkcore:ik_target_from_surface", IkTargetFromSurfaceNode::class)
        registerIfAbsent("sparkcore:foot_planted_detector", FootPlantedDetectorNode::class)
        registerIfAbsent("sparkcore:two_bone_ik", TwoBoneIkNode::class)
        registerIfAbsent("sparkcore:pose_space_convert", PoseSpaceConvertNode::class)
        registerIfAbsent("sparkcore:pose_cache", PoseCacheNode::class)
        registerIfAbsent("sparkcore:root_bone_warp", RootBoneWarpNode::class)
        registerIfAbsent("sparkcore:player_speed_transition", PlayerSpeedTransitionNode::class)
        // "sparkcore:root_motion" is shorter than its class RootMotionApplyNode. This is another
        // case where the ID cannot be derived from the class name and must be matched exactly as
        // written.
        registerIfAbsent("sparkcore:root_motion", RootMotionApplyNode::class)
        registerIfAbsent("sparkcore:capsule_height_plan", CapsuleHeightPlanNode::class)
        registerIfAbsent("sparkcore:root_motion_override_output", RootMotionOverrideOutputNode::class)
        registerIfAbsent("sparkcore:movement_constraint_output", MovementConstraintOutputNode::class)
        registerIfAbsent("sparkcore:foot_lock_output", FootLockOutputNode::class)
        // The step_up slice ID drops the word "Primitive": "sparkcore:step_up_template_slice"
        // binds StepUpPrimitiveTemplateSliceNode. Its step_down counterpart below does the same
        // with StepDownPrimitiveTemplateSliceNode.
        registerIfAbsent("sparkcore:step_up_template_slice", StepUpPrimitiveTemplateSliceNode::class)
        registerIfAbsent("sparkcore:step_up_template_command_output", StepUpTemplateCommandOutputNode::class)
        registerIfAbsent("sparkcore:step_up_template_path", StepUpTemplatePathNode::class)
        registerIfAbsent("sparkcore:step_up_template_foot_lock", StepUpTemplateFootLockNode::class)
        registerIfAbsent("sparkcore:step_up_template_ik_target", StepUpTemplateIkTargetNode::class)
        registerIfAbsent("sparkcore:step_up_template_mesh_envelope", StepUpTemplateMeshEnvelopeNode::class)
        registerIfAbsent("sparkcore:step_up_template_stair_path_state", StepUpTemplateStairPathStateNode::class)
        // The step_down block mirrors the step_up block entry for entry, with seven IDs each and
        // "up" replaced by "down" in both ID and class. Adding a template entry to one block does
        // not add it to the other.
        registerIfAbsent("sparkcore:step_down_template_slice", StepDownPrimitiveTemplateSliceNode::class)
        registerIfAbsent("sparkcore:step_down_template_command_output", StepDownTemplateCommandOutputNode::class)
        registerIfAbsent("sparkcore:step_down_template_path", StepDownTemplatePathNode::class)
        registerIfAbsent("sparkcore:step_down_template_foot_lock", StepDownTemplateFootLockNode::class)
        registerIfAbsent("sparkcore:step_down_template_ik_target", StepDownTemplateIkTargetNode::class)
        registerIfAbsent("sparkcore:step_down_template_mesh_envelope", StepDownTemplateMeshEnvelopeNode::class)
        registerIfAbsent("sparkcore:step_down_template_stair_path_state", StepDownTemplateStairPathStateNode::class)
        // template_comparison and template_comparison_debug are two keys bound to two classes.
        // Registering one does not register the other.
        registerIfAbsent("sparkcore:template_comparison", TemplateComparisonNode::class)
        registerIfAbsent("sparkcore:template_comparison_debug", TemplateComparisonDebugNode::class)
        // The output entries from here on are plain registrations like the rest. Nothing in this
        // method treats a "_output" ID differently when checking or registering it.
        registerIfAbsent("sparkcore:ik_target_output", IkTargetOutputNode::class)
        registerIfAbsent("sparkcore:support_geometry_output", SupportGeometryOutputNode::class)
        registerIfAbsent("sparkcore:play_rate_output", PlayRateOutputNode::class)
        registerIfAbsent("sparkcore:stride_scale_output", StrideScaleOutputNode::class)
        registerIfAbsent("sparkcore:sample_time_output", SampleTimeOutputNode::class)
        registerIfAbsent("sparkcore:entity_height_override_output", EntityHeightOverrideOutputNode::class)
        registerIfAbsent("sparkcore:gameplay_event_output", GameplayEventOutputNode::class)
        registerIfAbsent("sparkcore:network_prediction_output", NetworkPredictionOutputNode::class)
        registerIfAbsent("sparkcore:debug_draw_output", DebugDrawOutputNode::class)
        registerIfAbsent("sparkcore:telemetry_output", TelemetryOutputNode::class)
        registerIfAbsent("sparkcore:locomotion_state_output", LocomotionStateOutputNode::class)
        // This second key for MeshCompOutputNode is checked on its own. For example, if
        // "sparkcore:mesh_comp_output" had already been bound elsewhere, this line still registers
        // "sparkcore:mesh_offset_output" with MeshCompOutputNode and logs it.
        registerIfAbsent("sparkcore:mesh_offset_output", MeshCompOutputNode::class)
        // This is the second key for SyncGroupPhaseResetNode. The class is the same as the one
        // under "sparkcore:sync_group_phase_reset", although the ID names an output.
        registerIfAbsent("sparkcore:sync_phase_output", SyncGroupPhaseResetNode::class)
        // "sparkcore:rigpass_ik_env" abbreviates RigPassIkEnvironmentNode. Lookups must use this
        // shortened key, since no longer form of the ID is bound here.
        registerIfAbsent("sparkcore:rigpass_ik_env", RigPassIkEnvironmentNode::class)
        registerIfAbsent("sparkcore:ik_foot_info", IkFootInfoNode::class)
        registerIfAbsent("sparkcore:rigpass_output", RigPassOutputNode::class)
        // final_pose is registered last, but that position gives it no precedence, because each
        // call checks only its own ID. It only makes this the final debug line of a run.
        registerIfAbsent("sparkcore:final_pose", FinalPoseNode::class)
    }

    /**
     * This is the check-then-register helper used by every entry in registerAll. When the ID is
     * already present it does nothing at all, not even logging, so a skipped built-in leaves no
     * trace. Example: a first run registers "sparkcore:add" and logs it; on a later run where
     * isRegistered reports that ID, the helper returns before register and logs nothing.
     */
    private fun registerIfAbsent(implId: String, nodeClass: KClass<out NodeInstance>) {
        // Checking first keeps this method from replacing a binding made elsewhere, whatever
        // NodeRegistry.register itself does when given a repeated ID. Without this line, every ID
        // would be passed to register on every run.
        if (NodeRegistry.isRegistered(implId)) return
        // Only the class reference is stored, so no NodeInstance is constructed here. Construction
        // problems in a node class therefore do not surface during registerAll.
        NodeRegistry.register(implId, nodeClass)
        // The {} placeholder is filled by SLF4J only when debug is enabled, so the call is cheap
        // otherwise. It runs only after register returned normally, so each logged ID was actually
        // handed to the registry.
        logger.debug("Registered ParallelGraph builtin node: {}", implId)
    }
}
