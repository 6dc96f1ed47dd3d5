package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionModifier
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionModifierState
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionUpdateContext
import cn.tallenia.spark_core.animation.anim.play.root.RotationWarpModifier
import cn.tallenia.spark_core.animation.anim.play.root.SkewWarpModifier
import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncAnimPosition
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncMath
import cn.tallenia.spark_core.animation.parallel_graph.integration.AnimNotifyContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * One playback of an animation on an animatable: its clock, weight and fade, loop and sync-group
 * settings, the notifies on its timeline and the root motion modifiers acting on it.
 *
 * [time] is the raw playing time; [typedTime] is where the animation is sampled (wrapped for a
 * looping animation, held at the end otherwise).
 */
class AnimInstance(
    val holder: IAnimatable<*>,
    val animIndex: AnimIndex,
) {
    enum class SyncMethod {
        DO_NOT_SYNC,
        SYNC_GROUP,
        GRAPH;

        companion object {
            /** By name, ignoring case and underscores; blank or unknown gives SYNC_GROUP when a group is named, else DO_NOT_SYNC. */
            fun fromString(text: String, hasSyncGroup: Boolean): SyncMethod =
                byLooseName(entries, text) ?: if (hasSyncGroup) SYNC_GROUP else DO_NOT_SYNC
        }
    }

    enum class SyncRole {
        CAN_BE_LEADER,
        ALWAYS_FOLLOWER,
        ALWAYS_LEADER,
        TRANSITION_LEADER,
        TRANSITION_FOLLOWER,
        EXCLUSIVE_ALWAYS_LEADER;

        companion object {
            /** By name, ignoring case and underscores; blank or unknown gives CAN_BE_LEADER. */
            fun fromString(text: String): SyncRole = byLooseName(entries, text) ?: CAN_BE_LEADER
        }
    }

    /** How the instance blends in and out: fading its weight, or switching at once. */
    enum class TransitionMode {
        CROSS_FADE,
        STATIC
    }

    /** The asset time range covered by the last tick. */
    data class AssetTickRange(
        val fromTime: Float,
        val toTime: Float,
        val deltaTime: Float,
        val moveDelta: Float,
    )

    /**
     * Unique per process and safe across threads; the first id is 1.
     */
    val id: Int = NEXT_ID.incrementAndGet()

    val name: String get() = animIndex.name

    /**
     * A missing animation gives an empty one of length 0 rather than failing. animInstance checks
     * first and returns null instead.
     */
    val origin: OAnimation = OAnimationSet.getOrEmpty(animIndex.index).getAnimation(animIndex.name) ?: OAnimation(0f)

    val animationLength: Float get() = origin.animationLength

    /**
     * The JvmName annotations keep the generated accessors from clashing with the explicit
     * getMaxLength, setSpeed and similar methods on the JVM.
     */
    @get:JvmName("maxLengthValue")
    var maxLength: Float = origin.animationLength

    @set:JvmName("speedValue")
    var speed: Float = 1f

    /** The weight this instance fades toward. */
    var weight: Float = 1f

    /** A weight the graph applies on top of the fade; null when no graph drives this instance. */
    var graphPlaybackWeight: Float? = null

    private var fadeWeight: Float = 0f

    /** The weight the pose is blended with now: fade progress times [weight] (and the graph's). */
    @get:JvmName("currentWeightValue")
    val currentWeight: Float
        get() = (fadeWeight * weight * (graphPlaybackWeight ?: 1f)).coerceIn(0f, 1f)

    @set:JvmName("timeValue")
    var time: Float = 0f

    /** Seconds advanced in the last tick. */
    var step: Float = 0f
        private set

    var state: AnimState = AnimState.IDLE
        private set

    @set:JvmName("loopOverrideValue")
    var loopOverride: Loop? = null

    val effectiveLoop: Loop get() = loopOverride ?: origin.loop

    /**
     * When true the instance runs its clock at its own [speed]; when false its owner (a graph or
     * the controller) drives it, and [physTick]'s speed scale applies too.
     */
    var selfDriving: Boolean = true

    var transitionMode: TransitionMode = TransitionMode.CROSS_FADE
    var inTransitionTime: Float = 0.2f
    var outTransitionTime: Float = 0.2f
    private var transitionElapsed: Float = 0f

    var syncGroupName: String? = null
    var syncMethod: SyncMethod = SyncMethod.DO_NOT_SYNC
    var syncRole: SyncRole = SyncRole.CAN_BE_LEADER
    var overridePositionWhenJoiningSyncGroupAsLeader: Boolean = false
    @set:JvmName("syncMarkerNameRemapValue")
    var syncMarkerNameRemap: Map<String, String> = emptyMap()
    var syncMemberIdOverride: String? = null

    /** Called when the instance is restarted or reset. */
    var onRefresh: ((AnimInstance) -> Unit)? = null

    /** Called when the owner sets the time ([setTime]). */
    var onTimeAssigned: ((AnimInstance) -> Unit)? = null

    /**
     * Copy-on-write lists, so modifiers and notifies may be added while physTick or tick iterates
     * them.
     */
    val rootMotionModifiers: MutableList<RootMotionModifier> = CopyOnWriteArrayList()

    /** The state machine context of the notifies dispatched in the current tick. */
    var currentNotifyContext: AnimNotifyContext? = null
        private set

    var assetTickRange: AssetTickRange? = null
        private set

    private val registeredNotifies = CopyOnWriteArrayList<AnimNotify>()
    /**
     * Insertion order is kept, so END events go out in the order the windows opened.
     */
    private val activeStateNotifies = LinkedHashSet<AnimNotify>()
    private val pendingEndNotifies = LinkedHashSet<AnimNotify>()
    private var lastNotifyTime: Float = 0f
    private var ticksSinceStart = 0

    val isActive: Boolean get() = state != AnimState.IDLE

    /** The sampling time: wrapped into the length for a looping animation, clamped otherwise. */
    @get:JvmName("typedTimeValue")
    val typedTime: Float
        get() {
            val length = maxLength
            // A zero length (including the empty fallback animation) samples at 0 and makes tick
            // fire nothing.
            if (length <= 0f) return 0f
            return if (effectiveLoop == Loop.TRUE) {
                // Kotlin's % keeps the sign of the dividend, so a negative time is shifted up:
                // -0.3 in a 1 s loop samples at 0.7.
                val wrapped = time % length
                if (wrapped < 0f) wrapped + length else wrapped
            } else {
                time.coerceIn(0f, length)
            }
        }

    fun getTypedTime(): Float = typedTime

    fun getMaxLength(): Float = maxLength

    fun getCurrentWeight(): Float = currentWeight

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setLoopOverride(value: Loop?) {
        loopOverride = value
    }

    fun setSyncMarkerNameRemap(value: Map<String, String>) {
        syncMarkerNameRemap = value
    }

    /** Starts (or restarts) playback from the beginning, fading in unless the transition is static. */
    fun start() {
        time = 0f
        lastNotifyTime = 0f
        ticksSinceStart = 0
        transitionElapsed = 0f
        // Windows open at restart are queued for END, which the next tick sends before anything
        // else, rather than being dropped.
        pendingEndNotifies += activeStateNotifies
        activeStateNotifies.clear()
        // A zero fade-in time skips ENTER, so the division in physTick never sees a zero
        // inTransitionTime from start.
        if (transitionMode == TransitionMode.STATIC || inTransitionTime <= 0f) {
            fadeWeight = 1f
            state = AnimState.WORK
        } else {
            fadeWeight = 0f
            state = AnimState.ENTER
        }
        onRefresh?.invoke(this)
    }

    /** Fades out (or stops at once when the transition is static). */
    fun stop() {
        if (state == AnimState.IDLE) return
        if (transitionMode == TransitionMode.STATIC || outTransitionTime <= 0f) {
            fadeWeight = 0f
            state = AnimState.IDLE
        } else {
            // Starts the exit clock where the current weight sits on the fade-out ramp, so
            // stopping mid fade-in causes no jump. With fadeWeight 0.5 and outTransitionTime 0.2
            // this sets 0.1, and the remaining 0.1 s fades 0.5 down to 0.
            transitionElapsed = (1f - fadeWeight) * outTransitionTime
            state = AnimState.EXIT
        }
    }

    /** Back to the idle state at time 0, with no fade and no open notify windows. */
    fun forceReset() {
        time = 0f
        step = 0f
        lastNotifyTime = 0f
        fadeWeight = 0f
        state = AnimState.IDLE
        // Open windows get their END on the next tick, even though the instance is now idle.
        pendingEndNotifies += activeStateNotifies
        activeStateNotifies.clear()
        assetTickRange = null
        onRefresh?.invoke(this)
    }

    fun setTime(newTime: Float) {
        time = newTime
        onTimeAssigned?.invoke(this)
    }

    fun setGraphPlaybackWeight(value: Float) {
        graphPlaybackWeight = value
    }

    /**
     * Advances one tick of [deltaTime] seconds: the clock at [speed] (times [speedScale] unless
     * self-driving), the fade in or out, and ends a one-shot animation at its end.
     */
    fun physTick(speedScale: Float, deltaTime: Float) {
        if (state == AnimState.IDLE) {
            step = 0f
            return
        }
        // A NaN or infinite product (for example from a non-finite speed) advances nothing, so
        // time stays finite.
        val advance = (deltaTime * speed * (if (selfDriving) 1f else speedScale)).takeIf { it.isFinite() } ?: 0f
        step = advance
        // Read before the advance so the root motion modifiers get the sampled span of this tick,
        // wrapped for loops.
        val previousTypedTime = typedTime
        time += advance
        if (rootMotionModifiers.isNotEmpty()) {
            val context = RootMotionUpdateContext(previousTypedTime, typedTime, currentWeight, speed * speedScale, deltaTime)
            rootMotionModifiers.forEach { it.update(context) }
            rootMotionModifiers.removeAll { it.state == RootMotionModifierState.MARKED_FOR_REMOVAL }
        }
        ticksSinceStart++
        when (state) {
            AnimState.ENTER -> {
                transitionElapsed += deltaTime
                fadeWeight = (transitionElapsed / inTransitionTime).coerceIn(0f, 1f)
                if (fadeWeight >= 1f) state = AnimState.WORK
            }
            AnimState.EXIT -> {
                transitionElapsed += deltaTime
                fadeWeight = (1f - transitionElapsed / outTransitionTime).coerceIn(0f, 1f)
                if (fadeWeight <= 0f) state = AnimState.IDLE
            }
            else -> {}
        }
        // A one-shot animation fades out from its end; holding on the last frame keeps playing.
        if (effectiveLoop == Loop.ONCE && maxLength > 0f && time >= maxLength && state != AnimState.EXIT) stop()
    }

    /**
     * Fires the notifies whose time the last tick crossed: a point notify once, a window notify
     * BEGIN on entry, TICK while inside and END on exit. Events go to the holder's controller,
     * which queues them for the frame.
     */
    fun tick(notifyContext: AnimNotifyContext?, dispatchContext: AnimNotifyDispatchContext) {
        currentNotifyContext = notifyContext
        val length = maxLength
        val from = lastNotifyTime
        val to = time
        // Updated before the early returns, so a tick while idle or after a rewind never replays
        // that span later.
        lastNotifyTime = to
        pendingEndNotifies.forEach { emit(it, AnimNotifyPhase.END, dispatchContext) }
        pendingEndNotifies.clear()
        if (state == AnimState.IDLE) {
            // Stopping closes every window still open, with END events for each.
            activeStateNotifies.forEach { emit(it, AnimNotifyPhase.END, dispatchContext) }
            activeStateNotifies.clear()
        }
        // A backward jump (setTime to an earlier time) fires no notifies for that tick; the next
        // tick counts from the new time.
        if (length <= 0f || to < from || state == AnimState.IDLE) return
        val loop = effectiveLoop == Loop.TRUE
        fun crossed(at: Float): Boolean {
            // From and to are clamped to the length, so a one-shot held past its end fires nothing
            // more. The second clause lets a point at exactly 0 fire on the first tick from 0.
            if (!loop) return at > from.coerceAtMost(length) && at <= to.coerceAtMost(length) ||
                (from == 0f && at == 0f && to > 0f)
            // Every lap the tick spans counts, so a point at 0.5 of a 1 s loop fires when going
            // from 0.9 to 1.6.
            var lap = kotlin.math.floor(from / length)
            // Returns on the first lap that holds the point, so a tick spanning several laps fires
            // it once. With length 1, a point at 0.5 and a tick from 0.9 to 1.6: lap 0 gives 0.5,
            // not after 0.9; lap 1 gives 1.5, inside.
            while (lap * length <= to) {
                val t = lap * length + at
                // The from == 0 case lets a point at 0 fire on the first tick after a start, since
                // the range is otherwise open at from.
                if ((t > from || (from == 0f && t == 0f)) && t <= to) return true
                lap += 1f
            }
            return false
        }
        val sample = typedTime
        for (notify in registeredNotifies) {
            if (notify.isPointNotify()) {
                val at = notify.pointNotifyTime() ?: continue
                if (crossed(at)) emit(notify, AnimNotifyPhase.POINT, dispatchContext)
                continue
            }
            val start = notify.stateNotifyStart() ?: continue
            val end = notify.stateNotifyEnd() ?: continue
            // The bounds are inclusive and use the wrapped time. In a looping animation a window
            // is left and entered again each lap, giving END then BEGIN.
            val inside = sample in start..end
            if (inside && notify !in activeStateNotifies) {
                activeStateNotifies += notify
                // Only added when the controller holds a target yaw at the moment the window
                // opens; later target changes do not reach it.
                if (notify is AnimNotify.RootMotionWarp) addRotationWarp(notify)
                emit(notify, AnimNotifyPhase.BEGIN, dispatchContext)
            }
            if (inside) emit(notify, AnimNotifyPhase.TICK, dispatchContext)
            if (!inside && notify in activeStateNotifies) {
                activeStateNotifies -= notify
                emit(notify, AnimNotifyPhase.END, dispatchContext)
            }
        }
    }

    private fun emit(notify: AnimNotify, phase: AnimNotifyPhase, dispatchContext: AnimNotifyDispatchContext) {
        val payload = AnimNotifyPayload.from(this, notify, phase)
        val event = AnimNotifyDispatchEvent(
            anim = this,
            notifyName = notify.notifyName,
            notifyKey = notify.notifyKey,
            notifyInstanceId = notify.notifyInstanceId,
            notifyType = notify.notifyType,
            phase = phase,
            gameTime = payload.gameTime,
            payload = payload.toMap(),
        )
        // A notify marked as branching forces branching on, whatever the caller passed; it is
        // never turned off here.
        holder.animController.dispatchNotify(event, dispatchContext.copy(branching = dispatchContext.branching || notify.branching))
    }

    fun registerNotify(notify: AnimNotify) {
        registeredNotifies += notify
        // A skew warp finds its target by name each tick, so it acts from registration on.
        if (notify is AnimNotify.RootMotionSkewWarp) rootMotionModifiers += SkewWarpModifier(
            notify.start, notify.end, notify.rootBoneName, notify.warpTargetName, notify.warpTranslation,
            notify.ignoreYAxis, notify.warpRotation, notify.rotationType, notify.rotationMethod,
            notify.warpRotationTimeMultiplier, notify.maxRotationRate, notify.warpPointAnimProvider,
            notify.warpPointBoneName, notify.addTranslationEasing, notify.clampTargetByCollision, notify.pathMode,
        )
    }

    /** A rotation warp turns toward the yaw the controller holds as target when its window opens. */
    private fun addRotationWarp(notify: AnimNotify.RootMotionWarp) {
        val targetYaw = holder.animController.rootMotionTargetYaw ?: return
        rootMotionModifiers += RotationWarpModifier(
            notify.start, notify.end, targetYaw.toDouble(), notify.rootBoneName,
            notify.warpRotationTimeMultiplier, notify.maxRotationRate,
        )
    }

    fun replaceRegisteredNotifies(notifies: List<AnimNotify>) {
        registeredNotifies.clear()
        registeredNotifies.addAll(notifies)
        // Open windows whose notify is no longer registered leave the active set without an END
        // event.
        activeStateNotifies.retainAll(notifies.toSet())
    }

    fun registeredNotifiesSnapshot(): List<AnimNotify> = registeredNotifies.toList()

    fun recordAssetTickRange(fromTime: Float, toTime: Float, deltaTime: Float, moveDelta: Float) {
        assetTickRange = AssetTickRange(fromTime, toTime, deltaTime, moveDelta)
    }

    /** Takes over another instance's clock and playback state (for a sync-group proxy). */
    fun copySyncPlaybackFrom(other: AnimInstance) {
        time = other.time
        step = other.step
        state = other.state
        // The private fade state is copied too, so the proxy blends with the same weight.
        fadeWeight = other.fadeWeight
        transitionElapsed = other.transitionElapsed
    }

    /** The time in this animation that matches a leader's marker position, or null without matching markers. */
    fun computeTimeFromMarkerPosition(markerPosition: MarkerSyncAnimPosition, validMarkers: Set<String>): Float? =
        MarkerSyncMath.computeTimeFromMarkerPosition(effectiveSyncMarkers(this), validMarkers, markerPosition, maxLength, effectiveLoop)

    /** Loads the notifies written on the animation's timeline (typed notify scripts). */
    internal fun loadOriginNotifies() {
        origin.timeline.forEach { (key, script) ->
            TypedAnimNotifyScriptCodec.decodeAll(script, key).forEach { registerNotify(TypedAnimNotifyFactory.create(it)) }
        }
    }

    override fun toString(): String = "AnimInstance($animIndex, time=$time, state=$state)"

    companion object {
        private val NEXT_ID = AtomicInteger()
    }
}

/**
 * A new instance of the animation [index] for [holder], or null when the model has no such
 * animation. With [loadNotifies] the notifies on the animation's timeline are registered.
 */
fun animInstance(holder: IAnimatable<*>, index: AnimIndex, loadNotifies: Boolean = true): AnimInstance? {
    // Checked here because the constructor falls back to an empty animation when it is missing.
    if (OAnimationSet.getOrEmpty(index.index).getAnimation(index.name) == null) return null
    return AnimInstance(holder, index).also { if (loadNotifies) it.loadOriginNotifies() }
}

/** The animation's sync markers, renamed by the instance's marker remap. */
fun effectiveSyncMarkers(instance: AnimInstance): List<AnimSyncMarker> {
    val remap = instance.syncMarkerNameRemap
    val markers = instance.origin.syncMarkers
    if (remap.isEmpty()) return markers
    // Markers without a remap entry keep their own names.
    return markers.map { marker -> remap[marker.markerName]?.let { marker.copy(markerName = it) } ?: marker }
}

/** The distinct marker names of [effectiveSyncMarkers]. */
fun effectiveUniqueMarkerNames(instance: AnimInstance): Set<String> =
    effectiveSyncMarkers(instance).mapTo(LinkedHashSet()) { it.markerName }

private fun <E : Enum<E>> byLooseName(entries: List<E>, text: String): E? {
    // Underscores and hyphens are dropped from the text; enum names only lose underscores, so
    // "transition-leader" matches TRANSITION_LEADER.
    val key = text.trim().replace("_", "").replace("-", "").lowercase()
    if (key.isEmpty()) return null
    return entries.firstOrNull { it.name.replace("_", "").lowercase() == key }
}
