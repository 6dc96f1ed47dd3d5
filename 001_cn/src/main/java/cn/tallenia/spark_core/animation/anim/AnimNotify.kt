package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpEasing
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpPathMode
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationMethod
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationType
import cn.tallenia.spark_core.animation.anim.play.root.WarpPointAnimProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * A notify placed on an animation's timeline: a point in time ([Point], [GameplayEventPoint]) or a
 * window with a start and an end ([State], [IkLockState] and the root motion warps).
 */
sealed class AnimNotify(
    val notifyName: String,
    val notifyType: String,
    val notifyInstanceId: String?,
    val trackIndex: Int?,
    customPayload: Map<String, Any?>,
) {
    /** Extra payload handed on with every event of this notify; null entries are left out. */
    @Suppress("UNCHECKED_CAST")
    val customPayload: Map<String, Any> = customPayload.filterValues { it != null } as Map<String, Any>

    /** Set when the notify was triggered by a runtime branch jump. */
    var branching: Boolean = false

    /** The snake_case key of the name, e.g. "FootStepLeft" gives "foot_step_left". */
    val notifyKey: String get() = AnimNotifyEventNames.notifyKey(notifyName)

    /**
     * Seconds from the animation start; for a point notify this is its time.
     */
    abstract val startTime: Float

    /**
     * Zero for point notifies; for windows it is end minus start, not clamped.
     */
    abstract val duration: Float

    init {
        // Every notify built registers its name, so the registry fills as notifies are created;
        // blank names are dropped there.
        AnimNotifyNameRegistry.register(notifyName)
    }

    class Point(
        name: String,
        val time: Float,
        type: String = "Point",
        guid: String? = null,
        trackIndex: Int? = null,
        val payload: Map<String, Any?> = emptyMap(),
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, type, guid, trackIndex, customPayload) {
        override val startTime: Float get() = time
        override val duration: Float get() = 0f
    }

    /** A point that raises a gameplay event with [tag]. */
    class GameplayEventPoint(
        name: String,
        val time: Float,
        val tag: String,
        val payload: Map<String, Any?> = emptyMap(),
        notifyType: String = "GameplayEvent",
        guid: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, notifyType, guid, trackIndex, customPayload) {
        override val startTime: Float get() = time
        override val duration: Float get() = 0f
    }

    class State(
        name: String,
        startTime: Float,
        endTime: Float,
        type: String = "State",
        guid: String? = null,
        trackIndex: Int? = null,
        val payload: Map<String, Any?> = emptyMap(),
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, type, guid, trackIndex, customPayload) {
        /**
         * The constructor parameters shadow the abstract startTime, so they are kept as start and
         * end and the overrides read those.
         */
        val start: Float = startTime
        val end: Float = endTime
        override val startTime: Float get() = start
        override val duration: Float get() = end - start
    }

    /** Locks the IK target of [boneName] with strength [amount] over the window. */
    class IkLockState(
        startTime: Float,
        endTime: Float,
        val boneName: String,
        val amount: Float = 1f,
        name: String = "IkLock",
        guid: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, "IkLock", guid, trackIndex, customPayload) {
        /**
         * Same start/end storage as State, for the same shadowing reason.
         */
        val start: Float = startTime
        val end: Float = endTime
        override val startTime: Float get() = start
        override val duration: Float get() = end - start
    }

    /** Turns the root motion rotation toward the warp target over the window. */
    class RootMotionWarp(
        name: String,
        startTime: Float,
        endTime: Float,
        val rootBoneName: String = "root",
        val warpRotationTimeMultiplier: Float = 1f,
        val maxRotationRate: Float = 0f,
        guid: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, "MotionWarping", guid, trackIndex, customPayload) {
        /**
         * Same start/end storage as State, for the same shadowing reason.
         */
        val start: Float = startTime
        val end: Float = endTime
        override val startTime: Float get() = start
        override val duration: Float get() = end - start
    }

    /** Skews the root motion translation (and rotation) so the window ends at the warp target. */
    class RootMotionSkewWarp(
        name: String,
        startTime: Float,
        endTime: Float,
        val rootBoneName: String = "root",
        val warpTargetName: String = "target",
        val warpTranslation: Boolean = true,
        val ignoreYAxis: Boolean = false,
        val warpRotation: Boolean = true,
        val rotationType: MotionWarpRotationType = MotionWarpRotationType.DEFAULT,
        val rotationMethod: MotionWarpRotationMethod = MotionWarpRotationMethod.SLERP,
        val warpRotationTimeMultiplier: Float = 1f,
        val maxRotationRate: Float = 0f,
        val warpPointAnimProvider: WarpPointAnimProvider = WarpPointAnimProvider.NONE,
        val warpPointBoneName: String? = null,
        val addTranslationEasing: MotionWarpEasing = MotionWarpEasing.LINEAR,
        val clampTargetByCollision: Boolean = false,
        val pathMode: MotionWarpPathMode = MotionWarpPathMode.DIRECT,
        guid: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimNotify(name, "MotionWarping", guid, trackIndex, customPayload) {
        /**
         * Same start/end storage as State, for the same shadowing reason.
         */
        val start: Float = startTime
        val end: Float = endTime
        override val startTime: Float get() = start
        override val duration: Float get() = end - start
    }
}

/**
 * Every notify name created so far, for editors that list the events a notify can raise.
 */
object AnimNotifyNameRegistry {
    /**
     * A concurrent set, because register runs inside every notify constructor on whatever thread
     * builds it; repeated names collapse to one entry.
     */
    private val names = ConcurrentHashMap.newKeySet<String>()

    fun register(name: String) {
        if (name.isNotBlank()) names += name
    }

    /**
     * Returns a sorted copy, so callers can iterate it while other threads keep registering names.
     */
    fun names(): List<String> = names.sorted()
}
