/*
 * Holds, in one immutable value, a snapshot of action slot binding, resolved asset, playback
 * identity, clock synchronization and progress fields, with nullable properties for values that
 * may be absent.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipExternalBinding
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * As a data class it gets equals, hashCode, copy and componentN over all thirty properties; the
 * two UUID-keyed maps compare by content, while playbackInstanceOwner compares by WeakReference
 * identity, so two snapshots holding separate references to the same owner are unequal. The
 * constructor stores the maps and objects it is given as-is, so a mutable map passed in can still
 * change afterwards.
 */
internal data class ActionSlotBindingRollback(  
    val slotRequest: ActionSlotPlaybackRequest?,  
    val boundResolvedSegmentAnimations: Map<UUID, String>,  
    val terminalFailureResolvedSegmentAnimations: Map<UUID, String>,  
    val resolvedPackId: String,  
    val resolvedActionId: String,  
    val loadedAssetRevision: Long,  
    val terminalBindingResolutionFailure: Boolean,  
    val playbackInstanceId: PlaybackInstanceId?,  
    val playbackInstanceOwner: WeakReference<Any?>?,  
    val externalBinding: ClipExternalBinding?,  
    val animationSequence: ActionAnimationSequence?,  
    val actionRootMotionModelIndex: ModelIndex?,  
    val clockSyncSessionId: Long,  
    val lastClockSyncServerTick: Long,  
    val lastClockSyncSignature: String,  
    val lastAppliedClockSyncSessionId: Long,  
    val lastAppliedClockDiscontinuityRevision: Long,  
    val actionClockDiscontinuityRevision: Long,  
    val lastSynchronizedActionCycle: Long,  
    val lastSynchronizedPlaybackInstanceId: PlaybackInstanceId?,  
    val pendingSequenceSampleDiscontinuity: Boolean,  
    val localPlaybackSessionStartedNanoTime: Long,  
    val lastStartedPlaybackRequest: PlaybackRequestIdentity?,  
    val actionPlaybackSerial: Long,  
    val actionPlaybackSequence: Long,  
    val playbackRequestToken: String,  
    val playbackAuthoritative: Boolean,  
    val bindingAnnounced: Boolean,  
    val lastProgressBucket: Long,  
    val lastProgressCycle: Long,  
)
