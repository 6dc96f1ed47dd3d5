/*
 * Defines the closed set of immutable commands that can be issued to an animation graph. They
 * cover writing a named parameter, resetting a sync group's phase and changing mesh offset
 * compensation or recovery. Most other variants come in Set/Clear pairs: Set wraps one payload
 * object, and Clear names its target only by source, side or scope strings, all of which default
 * to empty. The remaining variants emit gameplay events, debug geometry or telemetry. Because
 * every variant is a data class or data object, commands compare by value and can be copied with
 * changes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.DebugGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.data.EntityHeightCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayEventCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.LocomotionStateData
import cn.tallenia.spark_core.animation.parallel_graph.data.MovementConstraintData
import cn.tallenia.spark_core.animation.parallel_graph.data.PlayRateCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.PredictionChannelData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.SampleTimeCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.StrideScaleCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.TelemetryEventData

/**
 * Every implementation is declared inside this interface, so a `when` over a GraphCommand can be
 * exhaustive without an else branch.
 */
sealed interface GraphCommand {

    /**
     * The value is untyped, so equality between two writes depends on the value's own equals.
     */
    data class WriteParameter(
        val name: String,
        val value: Any?
    ) : GraphCommand

    /**
     * Enabled defaults to true, so naming only the group requests the reset.
     */
    data class ResetSyncGroupPhase(
        val syncGroupName: String,
        val enabled: Boolean = true
    ) : GraphCommand

    data class SetMeshCompensation(
        val active: Boolean,
        val offsetY: Double
    ) : GraphCommand

    /**
     * Carries no fields, so all uses share one instance and it has no offset to pass on.
     */
    data object ClearMeshCompensation : GraphCommand

    /**
     * Every field has a default, so SetMeshRecovery() alone means active with a 0.0 offset and
     * priority 0.
     */
    data class SetMeshRecovery(
        val active: Boolean = true,
        val offsetY: Double = 0.0,
        val source: String = "",
        val priority: Int = 0,
        val reason: String = ""
    ) : GraphCommand

    data class SetRootMotionOverride(val payload: RootMotionCommandData) : GraphCommand

    data class ClearRootMotionOverride(val source: String = "") : GraphCommand

    data class SetMovementConstraint(val payload: MovementConstraintData) : GraphCommand

    data class ClearMovementConstraint(val source: String = "") : GraphCommand

    data class SetFootLock(val payload: FootLockData) : GraphCommand

    /**
     * Clearing can be narrowed by both side and source; each is empty unless given.
     */
    data class ClearFootLock(
        val side: String = "",
        val source: String = ""
    ) : GraphCommand

    data class SetIkTarget(val payload: IkTargetData) : GraphCommand

    data class ClearIkTarget(
        val side: String = "",
        val source: String = ""
    ) : GraphCommand

    data class SetEntityHeightOverride(val payload: EntityHeightCommandData) : GraphCommand

    data class ClearEntityHeightOverride(val source: String = "") : GraphCommand

    data class SetPlayRate(val payload: PlayRateCommandData) : GraphCommand

    /**
     * Play rate, stride scale and sample time clears share this scope-plus-source shape.
     */
    data class ClearPlayRate(
        val scope: String = "",
        val source: String = ""
    ) : GraphCommand

    data class SetStrideScale(val payload: StrideScaleCommandData) : GraphCommand

    data class ClearStrideScale(
        val scope: String = "",
        val source: String = ""
    ) : GraphCommand

    data class SetSampleTime(val payload: SampleTimeCommandData) : GraphCommand

    data class ClearSampleTime(
        val scope: String = "",
        val source: String = ""
    ) : GraphCommand

    data class EmitGameplayEvent(val payload: GameplayEventCommandData) : GraphCommand

    /**
     * Unlike the paired overrides, this variant has no matching Clear command here.
     */
    data class SetPredictionChannel(val payload: PredictionChannelData) : GraphCommand

    /**
     * Debug draw and telemetry are one-way emissions with no clear counterpart.
     */
    data class EmitDebugDraw(val payload: DebugGeometryData) : GraphCommand

    data class EmitTelemetry(val payload: TelemetryEventData) : GraphCommand

    data class SetLocomotionState(val payload: LocomotionStateData) : GraphCommand

    data class ClearLocomotionState(val source: String = "") : GraphCommand
}
