/*
 * Drives an entity's body yaw, turn-in-place and head look each frame, and publishes the results
 * as named values in a shared graph parameter map. preUpdate reads locomotion inputs from that
 * map, falling back to the entity's velocity, ground state and body yaw. It then hands yaw to the
 * grounded or in-air paths on rotationController, holds a root-motion yaw once, or, when standing,
 * runs TurnInPlaceController or rotate in place. postApplyCurve afterwards adds the animation's
 * yaw-speed curve on top. Body yaw reaches the entity through EntityBodyYawWriter, gated by the
 * write flags, with rotationController usually resynced to the entity after each write. Head yaw
 * and pitch are smoothed in HeadState and exposed both as als_head_rotation and through
 * tick-interpolated render getters.
 */
package cn.tallenia.spark_core.animation.rotation

import cn.velvatec.npc.camera.CameraControlService
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sign

private const val MIN_AIMING_YAW_ANGLE_LIMIT = 70f

private const val HEAD_FACING_OWNER_REQUESTED_PARAM = "spark.locomotion.head_facing_owner_requested"
private const val HEAD_FACING_OWNER_RESOLVED_PARAM = "spark.locomotion.head_facing_owner_resolved"

private const val VANILLA_PLAYER_BASE_MOVEMENT_SPEED = 0.1f

class TurnSystemIntegration {
    private val logger = LoggerFactory.getLogger(TurnSystemIntegration::class.java)
    /**
     * All three sub-controllers belong to this instance. preUpdate drives them, and setImmediate,
     * reset and the suppress methods reset or resync them.
     */
    val rotationController = RotationController()
    val turnInPlaceController = TurnInPlaceController()
    val curveBridge = RotationYawSpeedCurveBridge()

    /**
     * When false, preUpdate and postApplyCurve return at once, leaving the map and all state from
     * the last enabled frame untouched.
     */
    var enabled: Boolean = true
    /**
     * Set from allowYawWrites at the start of each enabled preUpdate and forced false by both
     * suppress methods. Body writes in this class check it, except postApplyCurve, which checks
     * its own allowYawWrites argument; that argument defaults to this value.
     */
    var yawWritesAllowed: Boolean = true
        private set
    /**
     * Volatile so a read from another thread sees the latest value. It is set only by
     * suppressForExternalRotationOwner and cleared by preUpdate, suppressYawWritesForRootMotion,
     * setImmediate and reset.
     */
    @Volatile
    var externalRotationOwnerActive: Boolean = false
        private set
    var enableMovingTurn: Boolean = true
    var enableTurnInPlace: Boolean = true
    var enableCurveDrivenYaw: Boolean = true
    var enableRotateInPlace: Boolean = true
    /**
     * Lower edge of the rotate-in-place band. Standing offsets from here up to
     * turnInPlaceController.viewYawAngleThreshold rotate smoothly, while larger ones go to the
     * turn-request path.
     */
    var rotateInPlaceMinAngle: Float = 15.0f

    var enableHeadClamp: Boolean = true
    /**
     * Changed only through applyGraphHeadLookConfig; every head-look check in this class is ANDed
     * with it.
     */
    var enableGraphHeadLook: Boolean = true
        private set
    /**
     * Per-frame head-look flag. It is set from the config and from updateGraphHeadLookParameter,
     * and isHeadLookAllowed falls back to it.
     */
    var graphHeadLookEnabledThisFrame: Boolean = true
        private set
    private var graphHeadLookBodyGroup: String? = null
    var enableAlsHeadRotation: Boolean = true
    /**
     * Used directly by clampHeadRotation as the largest head-to-body offset. It also caps every
     * view-facing head limit at min(this, 180).
     */
    var maxHeadYawOffset: Float = 175.0f

    val headYawAngle: Float
        get() = headState.yawAngle

    val headPitchAngle: Float
        get() = headState.pitchAngle

    /**
     * Interpolates along the shortest arc. For example, a previous 170° and a current -170° differ
     * by 20° after unwinding, so t = 0.5 gives 180° rather than 0°.
     */
    fun getRenderHeadYawAngle(partialTick: Float, renderTick: Int? = null): Float {
        val t = resolveRenderHeadInterpolation(partialTick, renderTick)
        return unwindDegrees(
            headState.previousYawAngle +
                unwindDegrees(headState.yawAngle - headState.previousYawAngle) * t
        )
    }

    /**
     * Pitch is blended linearly without wrapping, since it comes from xRot rather than a wrapped
     * yaw difference.
     */
    fun getRenderHeadPitchAngle(partialTick: Float, renderTick: Int? = null): Float {
        val t = resolveRenderHeadInterpolation(partialTick, renderTick)
        return headState.previousPitchAngle +
            (headState.pitchAngle - headState.previousPitchAngle) * t
    }

    /**
     * Gives the blend factor between the previous and current head captures for render
     * interpolation.
     */
    private fun resolveRenderHeadInterpolation(partialTick: Float, renderTick: Int?): Float {
        val frameProgress = partialTick.coerceIn(0.0f, 1.0f)
        // With no tick to compare against, or before the first capture, the plain partial tick is
        // the blend factor.
        if (renderTick == null || headState.previousCaptureTick == Int.MIN_VALUE) {
            return frameProgress
        }
        // Counts frames since the capture. Captured at tick 100 and rendering tick 100 with
        // partialTick 0.3 gives t = 0.3; rendering tick 101 gives 1.3, which is clamped to 1 so
        // the current angle is shown.
        return (renderTick - headState.previousCaptureTick + frameProgress).coerceIn(0.0f, 1.0f)
    }
    /**
     * Pending yaw change of the entity's vehicle. The next refreshHead adds it once to the head
     * yaw and zeroes it.
     */
    var movementBaseDeltaYaw: Float = 0.0f

    fun injectMovementBaseDeltaYaw(deltaYaw: Float) {
        movementBaseDeltaYaw = deltaYaw
    }

    var headPitchInterpolationHalfLife: Float = 0.1f
    var headYawInterpolationSmoothingTime: Float = 0.14f
    /**
     * Smoothing time used instead of headYawInterpolationSmoothingTime while
     * headState.switchingLookSides is set, so the head crosses sides more slowly.
     */
    var headSwitchLookSidesYawInterpolationSmoothingTime: Float = 0.28f
    /**
     * A side switch starts when the head is at or beyond +90° and the target is at or beyond
     * -160°, or the mirror of that. The target has already been clamped to the active limit at
     * that point.
     */
    var headSwitchSidesCurrentYawAngleThreshold: Float = 90.0f
    var headSwitchSidesTargetYawAngleThreshold: Float = 160.0f
    /**
     * The switching flag clears once the head is within this many degrees of its target.
     */
    var headSwitchSidesCompletionYawThreshold: Float = 10.0f
    /**
     * Margin below 180° used around the back of the body. In movement facing, a target beyond 175°
     * keeps the current head yaw, and damperExactAngle sends deltas above 175° the negative way
     * round.
     */
    var headCounterClockwiseRotationAngleThreshold: Float = 5.0f
    var headIsFirstPersonView: Boolean = false
    /**
     * Body yaw speed (degrees per second) above which the movement-facing head target takes the
     * sign of the body's turning direction.
     */
    var headLocomotionYawSpeedThreshold: Float = 20.0f

    var enableHeadLimitLog: Boolean = true
    /**
     * A warning is logged when the head's target or current yaw reaches this many degrees, or when
     * a side switch is ready.
     */
    var headLimitLogThreshold: Float = 170.0f

    var rotateInPlaceWeight: Float = 1.0f

    var movingSpeedThreshold: Float = 50.0f
    /**
     * Planar speed at or below which computeVelocityHeadingYaw yields no heading. preUpdate also
     * uses it as its own moving cutoff for horizontalSpeed.
     */
    var sparkMovingSpeedThreshold: Float = 0.1f
    /**
     * inputMagnitude must be strictly above this to count as input when no explicit
     * locomotion_has_input is given.
     */
    var inputMovingThreshold: Float = 0.05f
    var rotateTowardsDesiredVelocityInVelocityDirectionRotationMode: Boolean = true
    var autoRotateOnAnyInputWhileNotMovingInViewDirectionRotationMode: Boolean = true
    var allowAimingWhenInAir: Boolean = true
    var rotateToVelocityWhenSprinting: Boolean = true
    /**
     * Speed ratio that maps to the controller's base half-life and to the unscaled target yaw
     * speed; it is kept at or above 0.0001 before dividing.
     */
    var groundedRotationBaseSpeedRatio: Float = 1.0f
    /**
     * Floor on the normalized speed ratio. Standing rotation (ratio 0) behaves as ratio 0.25,
     * which gives a longer half-life and a quarter of the yaw speed.
     */
    var groundedRotationMinSpeedRatio: Float = 0.25f
    var groundedRotationMaxHalfLife: Float = 0.4f
    var groundedVelocityTargetYawSpeed: Float = 800.0f
    var groundedViewTargetYawSpeed: Float = 500.0f

    /**
     * Gait bands for calculateGaitAmount: speeds up to walkSpeed map to 0..1, up to runSpeed to
     * 1..2, and up to sprintSpeed to 2..3.
     */
    var walkSpeed: Float = 2.16f
    var runSpeed: Float = 4.317f
    var sprintSpeed: Float = 5.612f
    /**
     * Copied from sprintSpeed once at construction; a later change to sprintSpeed does not update
     * it.
     */
    var maxMoveSpeed: Float = sprintSpeed
    var inAirRotationMode: AlsInAirRotationMode = AlsInAirRotationMode.ROTATE_TO_VELOCITY_ON_JUMP

    /**
     * Rotate-in-place output published by writeRipParameters. reset gives no direction and a play
     * rate of 1.
     */
    data class RotateInPlaceState(
        var rotatingLeft: Boolean = false,
        var rotatingRight: Boolean = false,
        var playRate: Float = 1.0f
    ) {
        fun reset() {
            rotatingLeft = false
            rotatingRight = false
            playRate = 1.0f
        }
    }
    val rotateInPlaceState = RotateInPlaceState()

    /**
     * One flag sets both enableGraphHeadLook and enableAlsHeadRotation. Disabling also resets the
     * head state, so the next enabled frame snaps to its target instead of smoothing from a stale
     * angle.
     */
    fun applyGraphHeadLookConfig(enabled: Boolean, maxYawAngle: Float, bodyGroup: String? = null) {
        enableGraphHeadLook = enabled
        enableAlsHeadRotation = enabled
        maxHeadYawOffset = maxYawAngle
        // A blank or whitespace-only group name becomes null.
        graphHeadLookBodyGroup = normalizeHeadLookBodyGroup(bodyGroup)
        graphHeadLookEnabledThisFrame = enabled
        if (!enabled) {
            headState.reset()
        }
    }

    fun currentHeadLookBodyGroup(): String? = graphHeadLookBodyGroup

    /**
     * Disabling head look for the frame resets HeadState, so re-enabling starts from a fresh snap.
     */
    fun updateGraphHeadLookParameter(raw: Any?) {
        graphHeadLookEnabledThisFrame = resolveHeadLookEnabled(raw)
        if (!graphHeadLookEnabledThisFrame) {
            headState.reset()
        }
    }

    /**
     * An explicit true or false in raw wins, still ANDed with enableGraphHeadLook; a missing or
     * unparsable value falls back to this frame's stored flag.
     */
    fun isHeadLookAllowed(raw: Any?): Boolean =
        enableGraphHeadLook && (readOptionalBooleanParameter(raw) ?: graphHeadLookEnabledThisFrame)

    /**
     * Unlike isHeadLookAllowed, a missing or unparsable value here defaults to true rather than to
     * the stored frame flag.
     */
    private fun resolveHeadLookEnabled(raw: Any?): Boolean =
        enableGraphHeadLook && (readOptionalBooleanParameter(raw) ?: true)

    private fun resolveHeadLookEnabled(graphParameters: Map<String, Any>): Boolean =
        resolveHeadLookEnabled(graphParameters["spark.locomotion.head_look_enabled"])

    /**
     * A non-finite maxHeadYawOffset gives 70. Otherwise 175 stays 175, 200 becomes 180, and -5
     * becomes 0.
     */
    internal fun resolveExplicitHeadViewYawLimit(): Float =
        maxHeadYawOffset.takeIf { it.isFinite() }?.coerceIn(0.0f, 180.0f) ?: 70.0f

    private fun normalizeHeadLookBodyGroup(raw: String?): String? =
        raw?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Publishes the requested owner id, or auto, plus the owner actually used. Without a request,
     * the resolved owner follows the rotation mode, for example VELOCITY_DIRECTION resolves to
     * movement.
     */
    private fun publishHeadFacingOwnerState(
        graphParameters: MutableMap<String, Any>,
        requested: HeadFacingOwnerRequest?,
    ) {
        graphParameters["spark.locomotion.head_facing_owner_requested"] = requested?.id ?: "auto"
        val resolved = when (requested) {
            HeadFacingOwnerRequest.MOVEMENT -> "movement"
            HeadFacingOwnerRequest.VIEW -> "view"
            HeadFacingOwnerRequest.AIMING -> "aiming"
            null -> when (rotationController.rotationMode) {
                RotationMode.VELOCITY_DIRECTION -> "movement"
                RotationMode.VIEW_DIRECTION -> "view"
                RotationMode.AIMING -> "aiming"
            }
        }
        graphParameters["spark.locomotion.head_facing_owner_resolved"] = resolved
    }

    /**
     * Hands body yaw to root motion until the next preUpdate and snaps the controller to the given
     * yaw so later smoothing starts there. Unlike suppressForExternalRotationOwner, it leaves
     * turn, head and rotate-in-place state as they were.
     */
    fun suppressYawWritesForRootMotion(bodyYawDeg: Float, graphParameters: MutableMap<String, Any>) {
        externalRotationOwnerActive = false
        yawWritesAllowed = false
        rotationController.setImmediate(bodyYawDeg)
        graphParameters["spark.turn_system.yaw_writes_allowed"] = 0.0f
        graphParameters["locomotion_moving_rotation_owner"] = 0.0f
    }

    /**
     * Clears every turn and rotate-in-place state and publishes neutral values: zero weights and
     * flags, a NONE request, and a play rate of 1.
     */
    fun suppressForExternalRotationOwner(
        bodyYawDeg: Float,
        graphParameters: MutableMap<String, Any>,
        suppressHead: Boolean = true,
    ) {
        externalRotationOwnerActive = true
        yawWritesAllowed = false
        rotationController.setImmediate(bodyYawDeg)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        activeTurnRequest = TurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        // With suppressHead, head smoothing, body yaw velocity tracking and vehicle tracking are
        // also cleared, so head look restarts with a snap and no stale delta.
        if (suppressHead) {
            headState.reset()
            viewYawSpeed = 0.0f
            lastBodyYawValid = false
            locomotionYawVelocity = 0.0f
            movementBaseDeltaYaw = 0.0f
            movementBaseYawValid = false
        }
        graphParameters["spark.turn_system.yaw_writes_allowed"] = 0.0f
        graphParameters["locomotion_moving_rotation_owner"] = 0.0f
        graphParameters[turnLayerWeightParamName] = 0.0f
        graphParameters[isPlayingTurnParamName] = 0.0f
        graphParameters[turnRequestParamName] = TurnRequest.NONE.toParamValue()
        graphParameters[ripRotatingLeftParamName] = 0.0f
        graphParameters[ripRotatingRightParamName] = 0.0f
        graphParameters[ripPlayRateParamName] = 1.0f
        if (suppressHead) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
        }
    }

    /**
     * Keeps the head updating while another owner holds body yaw. Unlike preUpdate, which falls
     * back to the rotation mode, only an explicit head facing owner drives the head here;
     * otherwise the head output is zeroed.
     */
    fun refreshHeadForExternalRotationOwner(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        viewYawDeg: Float,
        inputYawDeg: Float,
        hasInput: Boolean,
    ) {
        if (!resolveHeadLookEnabled(graphParameters) || !enableAlsHeadRotation) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
            return
        }
        val requestedHeadFacingOwner = resolveHeadFacingOwner(graphParameters)
        if (requestedHeadFacingOwner == null) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
            return
        }
        // A MOVEMENT owner gets no explicit limit; VIEW and AIMING use maxHeadYawOffset clamped to
        // [0, 180].
        val headViewYawLimit = when (requestedHeadFacingOwner) {
            HeadFacingOwnerRequest.MOVEMENT -> null
            HeadFacingOwnerRequest.VIEW,
            HeadFacingOwnerRequest.AIMING,
            -> resolveExplicitHeadViewYawLimit()
        }
        // The vehicle delta is measured before refreshHead so it is applied in this same refresh.
        updateMovementBaseDeltaYaw(entity)
        refreshHead(entity, deltaTime, viewYawDeg, inputYawDeg, hasInput, requestedHeadFacingOwner, headViewYawLimit)
        publishHeadFacingOwnerState(graphParameters, requestedHeadFacingOwner)
        graphParameters["als_head_rotation"] =
            Vec3(-headState.pitchAngle.toDouble(), -headState.yawAngle.toDouble(), 0.0)
    }

    /**
     * yawAngle is the head yaw relative to the body. previousCaptureTick holds Int.MIN_VALUE until
     * the first capture. yawAmount maps yaw from [-180, 180] onto [0, 1], so 90° gives 0.75.
     */
    data class HeadState(
        var initializationRequired: Boolean = true,
        var switchingLookSides: Boolean = false,
        var pitchAngle: Float = 0.0f,
        var previousPitchAngle: Float = 0.0f,
        var yawAngle: Float = 0.0f,
        var previousYawAngle: Float = 0.0f,
        var previousCaptureTick: Int = Int.MIN_VALUE,
        var yawVelocity: Float = 0.0f,
        var yawAmount: Float = 0.5f,
    ) {
        fun reset() {
            initializationRequired = true
            switchingLookSides = false
            pitchAngle = 0.0f
            previousPitchAngle = 0.0f
            yawAngle = 0.0f
            previousYawAngle = 0.0f
            previousCaptureTick = Int.MIN_VALUE
            yawVelocity = 0.0f
            yawAmount = 0.5f
        }

        /**
         * Called at most once per entity tick, so the render getters blend from the last tick's
         * angles to the current ones.
         */
        fun capturePrevious() {
            previousPitchAngle = pitchAngle
            previousYawAngle = yawAngle
        }

        /**
         * Used when the head snaps on initialization, so render interpolation does not blend in
         * from the previous stored angles.
         */
        fun snapPreviousToCurrent() {
            previousPitchAngle = pitchAngle
            previousYawAngle = yawAngle
        }
    }

    val headState = HeadState()

    /**
     * Replaced each enabled preUpdate by externalViewYawSpeed. It gates turn-in-place, shortens
     * the grounded half-life and sets the rotate-in-place play rate.
     */
    var viewYawSpeed: Float = 0.0f

    /**
     * True while the yaw-speed curve is above 0.01 in magnitude, as sampled in the standing
     * branch. The previous frame's value in wasPlayingTurnAnimation detects the end of a turn.
     */
    var isPlayingTurnAnimation: Boolean = false
        private set
    private var wasPlayingTurnAnimation: Boolean = false

    /**
     * The request published to the graph. It is taken from TurnInPlaceController only when none is
     * active, and it is held for requestHoldFrames and while the curve still turns.
     */
    var activeTurnRequest: TurnRequest = TurnRequest.NONE
        private set
    private var requestFrameCount: Int = 0
    /**
     * Increased by one per adopted request, so the graph can tell a new request from a repeat of
     * the same type.
     */
    private var turnRequestGeneration: Int = 0
    var requestHoldFrames: Int = 2

    val playRateCalculator = TurnPlayRateCalculator()

    /**
     * Updated only while a turn animation plays with an active request; otherwise it keeps its
     * last value.
     */
    var currentPlayRate: Float = 1.0f
        private set

    var turnRequestParamName: String = "turn_request"
    var turnPlayRateParamName: String = "turn_play_rate"
    var turnLayerWeightParamName: String = "turn_layer_weight"
    var ripRotatingLeftParamName: String = "rip_rotating_left"
    var ripRotatingRightParamName: String = "rip_rotating_right"
    var ripPlayRateParamName: String = "rip_play_rate"
    var rotationModeParamName: String = "rotation_mode"
    var isPlayingTurnParamName: String = "is_playing_turn"
    var turnRequestGenerationParamName: String = "turn_request_generation"
    var gaitAmountParamName: String = "gait_amount"

    var enableFootPhaseCheck: Boolean = true

    /**
     * Rotate-in-place play rate runs from ripPlayRateMin at 0°/s view speed to ripPlayRateMax at
     * this speed. With defaults, 90°/s gives a target rate of 1.25.
     */
    var ripReferenceViewYawSpeed: Float = 180.0f
    var ripPlayRateMin: Float = 1.0f
    var ripPlayRateMax: Float = 1.5f

    /**
     * Largest change of the rotate-in-place play rate per second.
     */
    var ripPlayRateInterpolationSpeed: Float = 5.0f

    /**
     * Previous body yaw, used to derive locomotionYawVelocity; the valid flag marks the first
     * sample after a reset.
     */
    private var lastBodyYawDeg: Float = 0.0f
    private var lastBodyYawValid: Boolean = false
    private var locomotionYawVelocity: Float = 0.0f
    /**
     * Vehicle id and yaw from the last frame. A different id restarts tracking instead of
     * producing a delta.
     */
    private var lastMovementBaseYawDeg: Float = 0.0f
    private var lastMovementBaseId: Int = -1
    private var movementBaseYawValid: Boolean = false
    /**
     * false until the first enabled preUpdate syncs the controller from the entity's body yaw.
     */
    private var rotationStateInitialized: Boolean = false
    /**
     * true after setImmediate or reset and cleared by the first moving frame with input. While
     * true, velocity-mode standing rotation does not chase the input direction.
     */
    var rotationTowardsLastInputDirectionBlocked: Boolean = true
        private set
    /**
     * View yaw minus the controller's target yaw, refreshed after every target change.
     * KEEP_RELATIVE_ROTATION uses it to keep the body's offset from the view.
     */
    private var viewRelativeTargetYawAngle: Float = 0.0f
    /**
     * The aiming offset can shrink under this limit but not grow past it; the limit starts at 180
     * after a reset or after a frame with no aiming constraint.
     */
    var aimingYawAngleLimit: Float = 180.0f
        private set
    /**
     * Set by constrainAimingRotation and cleared at the start of each preUpdate; the end of
     * preUpdate turns it into resetAimingLimit for the next frame.
     */
    private var aimingLimitAppliedThisFrame: Boolean = false
    private var resetAimingLimit: Boolean = true
    var aimingMaxYawOffset: Float = 90.0f

    init {
        // Supplies a default half-life curve only when none is present, so a curve assigned to the
        // controller beforehand is kept.
        if (rotationController.gaitCurve == null) {
            rotationController.gaitCurve = GaitCurve.defaultHalfLifeCurve()
        }
    }

    /**
     * 更新转身控制器状态
     * @param entity 实体
     * @param deltaTime 时间增量
     * @param graphParameters 输出参数
     * @param curves 动画曲线
     * @param canTurn 是否允许触发转身动画
     * @param externalViewYawSpeed 外部转速输入
     * @param allowYawWrites 是否允许写回身体朝向
     */
    fun update(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float> = emptyMap(),
        canTurn: Boolean = true,
        externalViewYawSpeed: Float = 0.0f,
        externalViewYawDeg: Float? = null,
        allowYawWrites: Boolean = true
    ) {
        // preUpdate runs first, so the curve-driven yaw in postApplyCurve is added on top of the
        // yaw written this frame.
        preUpdate(entity, deltaTime, graphParameters, curves, canTurn, externalViewYawSpeed, externalViewYawDeg, allowYawWrites)
        postApplyCurve(entity, deltaTime, curves, allowYawWrites)
    }

    private fun syncRotationModeFromGraphParameters(graphParameters: Map<String, Any>) {
        // An absent or unrecognized value keeps the current mode.
        val mode = readRotationModeParameter(graphParameters[rotationModeParamName]) ?: return
        rotationController.rotationMode = mode
    }

    /**
     * Numbers and numeric strings pick a mode by index (1 gives VIEW_DIRECTION, 5 gives null);
     * other strings match mode names ignoring case and surrounding spaces, so " aiming " gives
     * AIMING.
     */
    internal fun readRotationModeParameter(raw: Any?): RotationMode? = when (raw) {
        is Number -> RotationMode.entries.getOrNull(raw.toInt())
        is String -> {
            val trimmed = raw.trim()
            val byIndex = trimmed.toIntOrNull()?.let(RotationMode.entries::getOrNull)
            byIndex ?: RotationMode.entries.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
        }
        else -> null
    }

    fun hasExplicitHeadFacingOwner(graphParameters: Map<String, Any>): Boolean =
        resolveHeadFacingOwner(graphParameters) != null

    /**
     * Returns null when no explicit owner is requested; head code then derives the owner from the
     * rotation mode.
     */
    private fun resolveHeadFacingOwner(graphParameters: Map<String, Any>): HeadFacingOwnerRequest? =
        HeadFacingOwnerRequest.from(graphParameters["spark.locomotion.head_facing_owner"])

    fun preUpdate(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float> = emptyMap(),
        canTurn: Boolean = true,
        externalViewYawSpeed: Float = 0.0f,
        externalViewYawDeg: Float? = null,
        allowYawWrites: Boolean = true
    ) {
        if (!enabled) {
            return
        }
        // Clearing the flag here means an external owner must suppress again every frame to stay
        // active.
        externalRotationOwnerActive = false
        syncRotationModeFromGraphParameters(graphParameters)
        yawWritesAllowed = allowYawWrites
        graphParameters["spark.turn_system.yaw_writes_allowed"] = if (allowYawWrites) 1.0f else 0.0f

        // The explicit view yaw wins; otherwise the entity's view yaw at partial tick 1 is used.
        val viewYawDeg = externalViewYawDeg ?: entity.getViewYRot(1.0f)
        viewYawSpeed = externalViewYawSpeed
        // Only the first frame after construction or reset syncs the controller from the entity.
        ensureRotationStateInitialized(entity, viewYawDeg)
        // Cleared each frame so the end of this method can tell whether any aiming constraint ran.
        aimingLimitAppliedThisFrame = false
        val velocity = entity.deltaMovement
        val speedFromParam = graphParameters["speed"] as? Number
            ?: graphParameters["horizontalSpeed"] as? Number
            ?: graphParameters["horizontal_speed"] as? Number
        val velocitySpeed = kotlin.math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z).toFloat()
        // The larger of the first numeric speed parameter and the planar velocity length. For
        // example, speed = 0.05 with velocity (0.3, 0, 0.4) gives 0.5.
        val horizontalSpeed = speedFromParam?.toFloat()?.let { max(it, velocitySpeed) } ?: velocitySpeed
        val inputMagnitude = readFloatParameter(graphParameters["inputMagnitude"]) ?: 0f
        val velocityHeadingYaw = computeVelocityHeadingYaw(velocity, sparkMovingSpeedThreshold)
        // Explicit boolean parameters override each derived flag. Without them, hasInput needs
        // inputMagnitude above inputMovingThreshold.
        val hasInput = readOptionalBooleanParameter(graphParameters["locomotion_has_input"])
            ?: (inputMagnitude > inputMovingThreshold)

        val hasVelocity = readOptionalBooleanParameter(graphParameters["locomotion_has_velocity"])
            ?: (velocityHeadingYaw != null || horizontalSpeed > sparkMovingSpeedThreshold)

        // Without an explicit value, moving is (hasInput and hasVelocity) or speed above
        // sparkMovingSpeedThreshold, because && binds tighter than ||.
        val moving = readOptionalBooleanParameter(graphParameters["locomotion_moving"])
            ?: (hasInput && hasVelocity || horizontalSpeed > sparkMovingSpeedThreshold)
        val shouldMove = readOptionalBooleanParameter(graphParameters["locomotion_should_move"]) ?: moving
        // Input yaw falls back from the inputYaw parameter to the velocity heading and then to the
        // current body yaw.
        val inputYawDeg = (graphParameters["inputYaw"] as? Number)?.toFloat()
            ?: velocityHeadingYaw
            ?: entity.yBodyRot
        val locomotionMovingRotationRequested =
            readBooleanParameter(graphParameters["locomotion_should_use_moving_rotation"])
        val locomotionDesiredYawDeg = readFloatParameter(graphParameters["locomotion_desired_yaw"])
        val locomotionIdleFacingYawDeg =
            readFloatParameter(graphParameters["locomotion_idle_facing_yaw"])
        val locomotionIntentMagnitude =
            readFloatParameter(graphParameters["locomotion_intent_magnitude"])?.coerceAtLeast(0.0f) ?: 0.0f
        val onGround = readOptionalBooleanParameter(graphParameters["isOnGround"]) ?: entity.onGround()
        val sprinting = readOptionalBooleanParameter(graphParameters["isSprinting"]) ?: false
        // Intent magnitude lets rotation speed up before the entity has actually picked up speed.
        val movingRotationSpeed = max(horizontalSpeed, locomotionIntentMagnitude)
        // A desired yaw always wins. Without input, the idle facing yaw is used if present,
        // otherwise the input yaw.
        val rotationInputYawDeg = locomotionDesiredYawDeg
            ?: if (!hasInput) locomotionIdleFacingYawDeg ?: inputYawDeg else inputYawDeg
        // null when the option is off, or when there is neither a desired yaw nor input; the
        // velocity path then falls back to the velocity heading.
        val desiredVelocityYawDeg = if (rotateTowardsDesiredVelocityInVelocityDirectionRotationMode) {
            locomotionDesiredYawDeg ?: if (hasInput) inputYawDeg else null
        } else {
            null
        }
        val rotationYawOffsetDeg = readRotationYawOffset(curves, graphParameters)
        val headLookEnabled = resolveHeadLookEnabled(graphParameters)
        val requestedHeadFacingOwner = resolveHeadFacingOwner(graphParameters)
        // An explicit head limit applies only when head look is on and the requested owner is VIEW
        // or AIMING.
        val headViewYawLimit = if (!headLookEnabled) {
            null
        } else if (
            requestedHeadFacingOwner != HeadFacingOwnerRequest.VIEW &&
            requestedHeadFacingOwner != HeadFacingOwnerRequest.AIMING
        ) {
            null
        } else {
            resolveExplicitHeadViewYawLimit()
        }
        // In VIEW_DIRECTION, moving without input and without sprinting counts as standing for
        // rotation, so coasting keeps the standing view rules; other modes use moving as is.
        val rotationMoving = shouldUseMovingViewDirectionRotation(
            rotationController.rotationMode,
            moving,
            hasInput,
            sprinting,
        )
        val rootMotionVisualYawActive =
            readBooleanParameter(graphParameters["locomotion_root_motion_visual_yaw_active"])
        val rootMotionVisualYawDeg = readFloatParameter(graphParameters["locomotion_root_motion_visual_yaw"])

        // Exactly one of three owners takes the body this frame: no one when writes are off, a
        // one-frame root-motion hold, or the grounded and in-air rotation paths.
        val rotationOwned: Boolean
        // With writes off, a pending root-motion hold is consumed without being applied, so it
        // does not fire on a later frame.
        if (!allowYawWrites) {
            if (rootMotionVisualYawActive) {
                graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            }
            rotationOwned = false
        } else if (rootMotionVisualYawActive && rootMotionVisualYawDeg != null && !hasInput) {
            // Hold the root-motion visual yaw once while there is no input, then consume the flag.
            setImmediateYawAndWrite(
                entity,
                "turn_system.root_motion_visual_yaw_hold",
                rootMotionVisualYawDeg,
                viewYawDeg,
                rootMotionVisualYawHold = true,
            )
            // Consumed immediately so the hold snaps the body once rather than every frame.
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            rotationOwned = true
        } else {
            // shouldMove, or an explicit moving-rotation request, reaches only the in-air path;
            // grounded rotation uses rotationMoving.
            rotationOwned = updateAlsRotationController(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                velocityYawDeg = velocityHeadingYaw,
                desiredVelocityYawDeg = desiredVelocityYawDeg,
                inputYawDeg = rotationInputYawDeg,
                horizontalSpeed = movingRotationSpeed,
                hasInput = hasInput,
                hasVelocity = hasVelocity,
                moving = rotationMoving,
                shouldMove = shouldMove || locomotionMovingRotationRequested,
                onGround = onGround,
                sprinting = sprinting,
                rotationYawOffsetDeg = rotationYawOffsetDeg,
            )
        }
        graphParameters["locomotion_moving_rotation_owner"] = if (rotationOwned) 1.0f else 0.0f

        val bodyYawDeg = entity.yBodyRot
        // Measured after any rotation write above, so it reflects this frame's body yaw.
        val viewYawDelta = wrapDegrees(viewYawDeg - bodyYawDeg)

        // The foot-phase gate applies only when curves are supplied; without curves, turning is
        // not blocked by foot phase.
        val footPhaseOk = if (enableFootPhaseCheck && curves.isNotEmpty()) {
            FootPhaseCurves.canTriggerTurn(curves)
        } else {
            true
        }

        // Only VIEW_DIRECTION may latch turn requests. Rotate in place can still run in other
        // modes, subject to its own checks.
        val allowTurnInPlace = rotationController.rotationMode == RotationMode.VIEW_DIRECTION

        wasPlayingTurnAnimation = isPlayingTurnAnimation

        // When the rotation paths own the body, turn and rotate-in-place state are cleared, and
        // writeRipParameters then publishes no direction with a rate of 1. The generation counter
        // is left unchanged.
        if (rotationOwned) {
            turnInPlaceController.reset()
            rotateInPlaceState.reset()
            if (activeTurnRequest != TurnRequest.NONE) {
                activeTurnRequest = TurnRequest.NONE
                requestFrameCount = 0
                isPlayingTurnAnimation = false
            }
            graphParameters[turnLayerWeightParamName] = 0.0f
            writeRipParameters(graphParameters)
        } else if (onGround && !moving) {
            val absViewYawDelta = abs(viewYawDelta)
            // With defaults (rotate minimum 15°, turn threshold 50°): 30° falls in the rotate
            // band, 50° in the turn band, and 10° in neither. At exactly 50° this branch runs, but
            // the controller treats the offset as too small and resets.
            val inTurnRange = absViewYawDelta >= turnInPlaceController.viewYawAngleThreshold
            val inRotateRange = absViewYawDelta >= rotateInPlaceMinAngle &&
                absViewYawDelta < turnInPlaceController.viewYawAngleThreshold
            if (enableTurnInPlace && allowTurnInPlace && inTurnRange) {
                // Foot phase gates only the latching of new requests; an active request is still
                // tracked and cleared below.
                val effectiveCanTurn = canTurn && footPhaseOk
                updateTurnInPlace(viewYawDelta, horizontalSpeed, deltaTime, effectiveCanTurn, graphParameters, curves)
                // The turn layer stays fully weighted while a request is pending or the curve
                // still turns the body.
                val turnLayerWeight = if (activeTurnRequest != TurnRequest.NONE || isPlayingTurnAnimation) 1.0f else 0.0f
                graphParameters[turnLayerWeightParamName] = turnLayerWeight
            } else if (enableRotateInPlace && inRotateRange && !isPlayingTurnAnimation) {
                updateRotateInPlace(entity, viewYawDelta, deltaTime, viewYawDeg, graphParameters)
                graphParameters[turnLayerWeightParamName] = 0.0f
                // Dropping into the rotate band cancels an active request.
                if (activeTurnRequest != TurnRequest.NONE) {
                    activeTurnRequest = TurnRequest.NONE
                    requestFrameCount = 0
                }
            } else {
                graphParameters[turnLayerWeightParamName] = 0.0f
                // Called with canTurn = false purely to reset the controller's delay and pending
                // request.
                turnInPlaceController.update(viewYawDelta, viewYawSpeed, horizontalSpeed, deltaTime, canTurn = false)
                isPlayingTurnAnimation = abs(curves["spark_rotation_yaw_speed"] ?: 0.0f) > 0.01f
            }
        } else {
            // In the air, or moving without rotation ownership, activeTurnRequest and
            // isPlayingTurnAnimation keep their previous values.
            graphParameters[turnLayerWeightParamName] = 0.0f
        }

        // When a curve-driven turn ends, the controller snaps to the entity's yaw so later
        // smoothing does not pull the body back to its pre-turn target.
        if (wasPlayingTurnAnimation && !isPlayingTurnAnimation && !rotationOwned) {
            rotationController.setImmediate(entity.yBodyRot)
        }
        // If no aiming constraint ran this frame, the next one starts from the full 180° limit.
        resetAimingLimit = !aimingLimitAppliedThisFrame

        graphParameters[rotationModeParamName] = rotationController.rotationMode.ordinal
        graphParameters[isPlayingTurnParamName] = if (isPlayingTurnAnimation) 1.0f else 0.0f
        graphParameters[turnRequestParamName] = activeTurnRequest.toParamValue()
        graphParameters[turnRequestGenerationParamName] = turnRequestGeneration.toFloat()

        // Based on movingRotationSpeed, so intent magnitude raises the gait value too.
        graphParameters[gaitAmountParamName] = calculateGaitAmount(movingRotationSpeed)

        // The head clamp and the head rotation below are exclusive: the clamp runs only when
        // enableAlsHeadRotation is off.
        if (enableHeadClamp && headLookEnabled && !enableAlsHeadRotation) {
            clampHeadRotation(entity)
        }

        if (headLookEnabled && enableAlsHeadRotation) {
            // Measured before refreshHead so this frame's vehicle yaw change is applied in this
            // refresh.
            updateMovementBaseDeltaYaw(entity)
            refreshHead(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                inputYawDeg = rotationInputYawDeg,
                hasInput = hasInput,
                headFacingOwner = requestedHeadFacingOwner,
                headViewYawLimit = headViewYawLimit,
            )
            publishHeadFacingOwnerState(graphParameters, requestedHeadFacingOwner)
            graphParameters["als_head_rotation"] =
                Vec3(-headState.pitchAngle.toDouble(), -headState.yawAngle.toDouble(), 0.0)
        } else {
            // The reset sets initializationRequired, so the head snaps to its target when head
            // look turns back on.
            headState.reset()
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
        }

    }

    private fun ensureRotationStateInitialized(entity: LivingEntity, viewYawDeg: Float) {
        if (rotationStateInitialized) return
        rotationController.setImmediate(entity.yBodyRot)
        // Seeds the view-relative offset so KEEP_RELATIVE_ROTATION has a sensible value from the
        // first frame.
        viewRelativeTargetYawAngle = wrapDegrees(viewYawDeg - rotationController.targetYaw)
        rotationStateInitialized = true
    }

    /**
     * Returns true when the grounded or in-air path claimed the body this frame; false leaves the
     * standing turn logic free to run.
     */
    private fun updateAlsRotationController(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        desiredVelocityYawDeg: Float?,
        inputYawDeg: Float,
        horizontalSpeed: Float,
        hasInput: Boolean,
        hasVelocity: Boolean,
        moving: Boolean,
        shouldMove: Boolean,
        onGround: Boolean,
        sprinting: Boolean,
        rotationYawOffsetDeg: Float,
    ): Boolean {
        if (!enableMovingTurn) {
            return false
        }
        return if (onGround) {
            refreshGroundedRotation(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                velocityYawDeg = velocityYawDeg,
                desiredVelocityYawDeg = desiredVelocityYawDeg,
                inputYawDeg = inputYawDeg,
                horizontalSpeed = horizontalSpeed,
                hasInput = hasInput,
                moving = moving,
                sprinting = sprinting,
                rotationYawOffsetDeg = rotationYawOffsetDeg,
            )
        } else {
            refreshInAirRotation(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                velocityYawDeg = velocityYawDeg,
                moving = moving || shouldMove,
            )
        }
    }

    private fun refreshGroundedRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        desiredVelocityYawDeg: Float?,
        inputYawDeg: Float,
        horizontalSpeed: Float,
        hasInput: Boolean,
        moving: Boolean,
        sprinting: Boolean,
        rotationYawOffsetDeg: Float,
    ): Boolean {
        // Standing case: each mode handles it separately below, and none of them reaches the
        // moving cases.
        if (!moving) {
            if (rotationController.rotationMode == RotationMode.VELOCITY_DIRECTION) {
                // The body chases the input direction only after it has been unblocked by moving
                // with input; otherwise it keeps easing toward the existing target.
                val targetYaw = if (hasInput && !rotationTowardsLastInputDirectionBlocked) {
                    desiredVelocityYawDeg ?: velocityYawDeg ?: inputYawDeg
                } else {
                    rotationController.targetYaw
                }
                setRotationExtraSmoothAndWrite(
                    entity = entity,
                    source = "turn_system.als_grounded_velocity_not_moving",
                    targetYaw = targetYaw,
                    deltaTime = deltaTime,
                    interpolationHalfLife = 0.1f,
                    targetYawRotationSpeed = 800.0f,
                    speedNorm = 0.0f,
                    viewYawDeg = viewYawDeg,
                )
                // Always claims rotation, so turn-in-place never latches in VELOCITY_DIRECTION
                // while this path is enabled.
                return true
            }
            if (rotationController.rotationMode == RotationMode.VIEW_DIRECTION) {
                // With the option on, any input eases the body toward the view and the method
                // returns true, which makes preUpdate skip turn-in-place and rotate in place. With
                // the option off, the target follows the body and those standing paths can run.
                return if (autoRotateOnAnyInputWhileNotMovingInViewDirectionRotationMode) {
                    val targetYaw = if (hasInput) viewYawDeg else rotationController.targetYaw
                    // A speed ratio of 0 is raised to groundedRotationMinSpeedRatio, which gives
                    // the longest half-life, capped at groundedRotationMaxHalfLife.
                    val halfLife = calculateGroundedRotationHalfLife(speedRatio = 0.0f)
                    setRotationExtraSmoothAndWrite(
                        entity = entity,
                        source = "turn_system.als_grounded_view_not_moving",
                        targetYaw = targetYaw,
                        deltaTime = deltaTime,
                        interpolationHalfLife = halfLife,
                        targetYawRotationSpeed = 500.0f,
                        speedNorm = 0.0f,
                        viewYawDeg = viewYawDeg,
                    )
                    true
                } else {
                    refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                    false
                }
            }
            return if (rotationController.rotationMode == RotationMode.AIMING) {
                refreshGroundedAimingRotation(entity, deltaTime, viewYawDeg, hasInput = hasInput, moving = false)
            } else {
                refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                false
            }
        }

        // The first moving frame with input clears the block. After that the body keeps turning
        // toward the velocity even on frames without input.
        if (
            rotationController.rotationMode == RotationMode.VELOCITY_DIRECTION &&
            (hasInput || !rotationTowardsLastInputDirectionBlocked)
        ) {
            rotationTowardsLastInputDirectionBlocked = false
            // Prefers the desired yaw, then the velocity heading, then the input yaw.
            val targetYaw = desiredVelocityYawDeg ?: velocityYawDeg ?: inputYawDeg
            val speedRatio = calculateMovementSpeedRatio(entity, horizontalSpeed)
            // The clamped ratio drives the controller's speed-based terms; the unclamped ratio
            // still scales half-life and yaw speed.
            val speedNorm = speedRatio.coerceIn(0.0f, 1.0f)
            val halfLife = calculateGroundedRotationHalfLife(speedRatio)
            val targetYawRotationSpeed = calculateGroundedTargetYawSpeed(
                baseYawSpeed = groundedVelocityTargetYawSpeed,
                speedRatio = speedRatio,
            )
            setRotationExtraSmoothAndWrite(
                entity = entity,
                source = "turn_system.als_grounded_velocity_moving",
                targetYaw = targetYaw,
                deltaTime = deltaTime,
                interpolationHalfLife = halfLife,
                targetYawRotationSpeed = targetYawRotationSpeed,
                speedNorm = speedNorm,
                viewYawDeg = viewYawDeg,
            )
            return true
        }

        if (
            rotationController.rotationMode == RotationMode.VIEW_DIRECTION &&
            (hasInput || !rotationTowardsLastInputDirectionBlocked)
        ) {
            rotationTowardsLastInputDirectionBlocked = false
            // When sprinting with the option on, the body faces the velocity; otherwise it faces
            // the view plus the curve or parameter offset.
            val targetYaw = if (sprinting && rotateToVelocityWhenSprinting) {
                velocityYawDeg ?: inputYawDeg
            } else {
                viewYawDeg + rotationYawOffsetDeg
            }
            val speedRatio = calculateMovementSpeedRatio(entity, horizontalSpeed)
            val speedNorm = speedRatio.coerceIn(0.0f, 1.0f)
            val halfLife = calculateGroundedRotationHalfLife(speedRatio)
            val targetYawRotationSpeed = calculateGroundedTargetYawSpeed(
                baseYawSpeed = groundedViewTargetYawSpeed,
                speedRatio = speedRatio,
            )
            setRotationExtraSmoothAndWrite(
                entity = entity,
                source = "turn_system.als_grounded_view_moving",
                targetYaw = targetYaw,
                deltaTime = deltaTime,
                interpolationHalfLife = halfLife,
                targetYawRotationSpeed = targetYawRotationSpeed,
                speedNorm = speedNorm,
                viewYawDeg = viewYawDeg,
            )
            return true
        }

        return if (rotationController.rotationMode == RotationMode.AIMING) {
            refreshGroundedAimingRotation(entity, deltaTime, viewYawDeg, hasInput = hasInput, moving = moving)
        } else {
            // Reached when there is no input and rotation is still blocked. The target follows the
            // body, so nothing pulls it.
            refreshTargetYawUsingActorRotation(entity, viewYawDeg)
            false
        }
    }

    private fun refreshInAirRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        moving: Boolean,
    ): Boolean {
        // There may be no cached state for the entity; in that case target-locked counts as false.
        val state = CameraControlService.cachedState(entity.id)
        // A camera target lock overrides every in-air mode and keeps the body easing toward the
        // view.
        if (shouldKeepLockedViewFacingInAir(state?.targetLocked == true)) {
            setRotationSmoothAndWrite(
                entity = entity,
                source = "turn_system.als_in_air_view",
                targetYaw = viewYawDeg,
                deltaTime = deltaTime,
                interpolationHalfLife = 0.2f,
                viewYawDeg = viewYawDeg,
            )
            return true
        }
        if (rotationController.rotationMode == RotationMode.AIMING && allowAimingWhenInAir) {
            return refreshInAirAimingRotation(entity, deltaTime, viewYawDeg)
        }
        // Reached by AIMING only when allowAimingWhenInAir is false; the body is left where it is.
        if (
            rotationController.rotationMode != RotationMode.VELOCITY_DIRECTION &&
            rotationController.rotationMode != RotationMode.VIEW_DIRECTION
        ) {
            refreshTargetYawUsingActorRotation(entity, viewYawDeg)
            return false
        }
        return when (inAirRotationMode) {
            AlsInAirRotationMode.ROTATE_TO_VELOCITY_ON_JUMP -> {
                if (moving && velocityYawDeg != null) {
                    setRotationSmoothAndWrite(
                        entity = entity,
                        source = "turn_system.als_in_air_velocity",
                        targetYaw = velocityYawDeg,
                        deltaTime = deltaTime,
                        interpolationHalfLife = 0.2f,
                        viewYawDeg = viewYawDeg,
                    )
                    true
                } else {
                    refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                    false
                }
            }
            AlsInAirRotationMode.KEEP_RELATIVE_ROTATION -> {
                // Keeps the jump-time offset from the view: view 30° with a stored offset of 20°
                // gives a target of 10°.
                val targetYaw = viewYawDeg - viewRelativeTargetYawAngle
                setRotationSmoothAndWrite(
                    entity = entity,
                    source = "turn_system.als_in_air_keep_relative",
                    targetYaw = targetYaw,
                    deltaTime = deltaTime,
                    interpolationHalfLife = 0.2f,
                    viewYawDeg = viewYawDeg,
                )
                true
            }
            AlsInAirRotationMode.KEEP_WORLD_ROTATION -> {
                refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                false
            }
        }
    }

    internal fun shouldKeepLockedViewFacingInAir(targetLocked: Boolean): Boolean {
        return targetLocked
    }

    private fun refreshGroundedAimingRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        hasInput: Boolean,
        moving: Boolean,
    ): Boolean {
        // Standing without input, the target snaps to the view and the body moves only when the
        // offset is beyond ±70°, where the secondary constraint eases it back.
        if (!hasInput && !moving) {
            setTargetYaw(viewYawDeg, viewYawDeg)
            val constrained = constrainAimingRotation(
                currentYaw = entity.yBodyRot,
                viewYawDeg = viewYawDeg,
                deltaTime = deltaTime,
                applySecondaryConstraint = true,
            )
            // Returning false within the limit lets preUpdate use rotate in place, which is
            // allowed in AIMING mode, for smaller offsets.
            if (!constrained.changed) {
                return false
            }
            if (!yawWritesAllowed) {
                return false
            }
            EntityBodyYawWriter.write(entity, "turn_system.als_grounded_aiming_not_moving", constrained.yaw)
            // Resyncs the controller so its current yaw matches what the entity holds after the
            // write.
            rotationController.syncCurrentYaw(entity.yBodyRot)
            return true
        }

        // The target follows the view at up to 1000°/s; the body is damped toward it with a 0.1 s
        // half-life and then kept within the aiming limit.
        setTargetYawSmooth(viewYawDeg, deltaTime, 1000.0f, viewYawDeg)
        val dampedYaw = RotationController.damperExactAngle(
            current = entity.yBodyRot,
            target = rotationController.smoothTargetYaw,
            deltaTime = deltaTime,
            halfLife = 0.1f,
        )
        val constrained = constrainAimingRotation(
            currentYaw = dampedYaw,
            viewYawDeg = viewYawDeg,
            deltaTime = deltaTime,
            applySecondaryConstraint = false,
        )
        // When the limit moved the body, the smoothed target is snapped to the target.
        if (constrained.changed) {
            rotationController.snapSmoothTargetToTarget()
        }
        if (!yawWritesAllowed) {
            return false
        }
        EntityBodyYawWriter.write(entity, "turn_system.als_grounded_aiming_moving", constrained.yaw)
        rotationController.syncCurrentYaw(entity.yBodyRot)
        return true
    }

    private fun refreshInAirAimingRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
    ): Boolean {
        setTargetYaw(viewYawDeg, viewYawDeg)
        val dampedYaw = RotationController.damperExactAngle(
            current = entity.yBodyRot,
            target = rotationController.smoothTargetYaw,
            deltaTime = deltaTime,
            halfLife = 0.1f,
        )
        val constrained = constrainAimingRotation(
            currentYaw = dampedYaw,
            viewYawDeg = viewYawDeg,
            deltaTime = deltaTime,
            applySecondaryConstraint = false,
        )
        if (!yawWritesAllowed) {
            return false
        }
        EntityBodyYawWriter.write(entity, "turn_system.als_in_air_aiming", constrained.yaw)
        rotationController.syncCurrentYaw(entity.yBodyRot)
        return true
    }

    /**
     * The limit only ratchets down. From a reset limit of 180, an offset of 120° sets the limit to
     * 120; next frame 130° is clamped to 120, and 100° lowers the limit to 100. The body can thus
     * close on the view but not fall further behind.
     */
    private fun constrainAimingRotation(
        currentYaw: Float,
        viewYawDeg: Float,
        deltaTime: Float,
        applySecondaryConstraint: Boolean,
    ): AimingConstraintResult {
        aimingLimitAppliedThisFrame = true
        if (resetAimingLimit) {
            aimingYawAngleLimit = 180.0f
        }

        var viewRelativeAngle = wrapDegrees(viewYawDeg - currentYaw)
        // Within ±70° (with a small tolerance) nothing is constrained and the limit resets to its
        // 70° floor.
        if (abs(viewRelativeAngle) <= 70.0001f) {
            aimingYawAngleLimit = 70.0f
            return AimingConstraintResult(currentYaw, changed = false)
        }

        if (applySecondaryConstraint) {
            val target = viewRelativeAngle.coerceIn(-70.0f, 70.0f)
            val delta = wrapDegrees(target - viewRelativeAngle)
            viewRelativeAngle = if (abs(delta) <= 0.0001f) {
                target
            } else {
                // Eases the offset toward ±70. With dt 0.05 and half-life 0.1 the factor is about
                // 0.293, so an offset of 100° becomes about 91.2°.
                wrapDegrees(viewRelativeAngle + delta * damperExactAlpha(deltaTime, 0.1f))
            }
        }

        viewRelativeAngle = if (abs(viewRelativeAngle) > aimingYawAngleLimit + 0.0001f) {
            viewRelativeAngle.coerceIn(-aimingYawAngleLimit, aimingYawAngleLimit)
        } else {
            aimingYawAngleLimit = max(abs(viewRelativeAngle), 70.0f)
            viewRelativeAngle
        }

        // The body yaw is rebuilt from the view and the constrained offset, so it stays within the
        // limit of the view.
        val constrainedYaw = wrapDegrees(viewYawDeg - viewRelativeAngle)
        return AimingConstraintResult(
            yaw = constrainedYaw,
            changed = abs(wrapDegrees(constrainedYaw - currentYaw)) > 0.0001f,
        )
    }

    private fun setRotationSmoothAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        viewYawDeg: Float,
    ) {
        // The target is always updated, even when writes are off, so the controller stays current
        // for when writes resume.
        setRotationSmooth(targetYaw, deltaTime, interpolationHalfLife, viewYawDeg)
        if (yawWritesAllowed) {
            EntityBodyYawWriter.write(entity, source, rotationController.currentYaw)
            rotationController.syncCurrentYaw(entity.yBodyRot)
        }
    }

    private fun setRotationExtraSmoothAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float,
        viewYawDeg: Float,
    ) {
        setRotationExtraSmooth(
            targetYaw = targetYaw,
            deltaTime = deltaTime,
            interpolationHalfLife = interpolationHalfLife,
            targetYawRotationSpeed = targetYawRotationSpeed,
            speedNorm = speedNorm,
            viewYawDeg = viewYawDeg,
        )
        if (yawWritesAllowed) {
            EntityBodyYawWriter.write(entity, source, rotationController.currentYaw)
            rotationController.syncCurrentYaw(entity.yBodyRot)
        }
    }

    private fun setImmediateYawAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        viewYawDeg: Float,
        rootMotionVisualYawHold: Boolean = false,
    ) {
        // The snap and offset refresh happen whether or not writes are allowed.
        rotationController.setImmediate(targetYaw)
        refreshViewRelativeTargetYaw(viewYawDeg)
        if (yawWritesAllowed) {
            if (rootMotionVisualYawHold) {
                // The root-motion hold uses its own writer entry point instead of the normal
                // write.
                EntityBodyYawWriter.writeRootMotionVisualYawHold(entity, source, rotationController.currentYaw)
            } else {
                EntityBodyYawWriter.write(entity, source, rotationController.currentYaw)
            }
            rotationController.syncCurrentYaw(entity.yBodyRot)
        }
    }

    private fun setTargetYaw(targetYaw: Float, viewYawDeg: Float) {
        rotationController.setTargetYaw(targetYaw)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setTargetYawSmooth(targetYaw: Float, deltaTime: Float, rotationSpeed: Float, viewYawDeg: Float) {
        rotationController.setTargetYawSmooth(targetYaw, deltaTime, rotationSpeed)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setRotationSmooth(targetYaw: Float, deltaTime: Float, interpolationHalfLife: Float, viewYawDeg: Float) {
        rotationController.setRotationSmooth(targetYaw, deltaTime, interpolationHalfLife)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setRotationExtraSmooth(
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float,
        viewYawDeg: Float,
    ) {
        rotationController.setRotationExtraSmooth(
            targetYaw = targetYaw,
            deltaTime = deltaTime,
            interpolationHalfLife = interpolationHalfLife,
            targetYawRotationSpeed = targetYawRotationSpeed,
            speedNorm = speedNorm,
            viewYawSpeed = viewYawSpeed,
        )
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun refreshTargetYawUsingActorRotation(entity: LivingEntity, viewYawDeg: Float) {
        rotationController.setImmediate(entity.yBodyRot)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    /**
     * Called after every target change so KEEP_RELATIVE_ROTATION always sees the latest
     * view-to-target offset.
     */
    private fun refreshViewRelativeTargetYaw(viewYawDeg: Float) {
        viewRelativeTargetYawAngle = wrapDegrees(viewYawDeg - rotationController.targetYaw)
    }

    /**
     * Example with a base ratio of 1: a speed ratio of 2 halves baseHalfLife; a view yaw speed at
     * half the reference scales it by 1 + (minViewSpeedFactor - 1) × 0.5. The result is clamped to
     * [minHalfLife, groundedRotationMaxHalfLife].
     */
    private fun calculateGroundedRotationHalfLife(speedRatio: Float): Float {
        val normalizedRatio = (speedRatio / groundedRotationBaseSpeedRatio.coerceAtLeast(0.0001f))
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(groundedRotationMinSpeedRatio)
            ?: groundedRotationBaseSpeedRatio
        var halfLife = rotationController.baseHalfLife / normalizedRatio
        if (viewYawSpeed > 0.0f) {
            val viewSpeedRatio = (viewYawSpeed / rotationController.referenceViewYawSpeed).coerceIn(0.0f, 1.0f)
            val viewSpeedFactor = 1.0f + (rotationController.minViewSpeedFactor - 1.0f) * viewSpeedRatio
            halfLife *= viewSpeedFactor
        }
        return halfLife.coerceIn(rotationController.minHalfLife, groundedRotationMaxHalfLife)
    }

    /**
     * The base speed is scaled by the normalized ratio with a 0.25 floor: 800°/s at ratio 0.5
     * gives 400. A non-finite or non-positive result falls back to the base speed.
     */
    private fun calculateGroundedTargetYawSpeed(baseYawSpeed: Float, speedRatio: Float): Float {
        val normalizedRatio = (speedRatio / groundedRotationBaseSpeedRatio.coerceAtLeast(0.0001f))
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(groundedRotationMinSpeedRatio)
            ?: groundedRotationBaseSpeedRatio
        return (baseYawSpeed * normalizedRatio)
            .takeIf { it.isFinite() && it > 0.0f }
            ?: baseYawSpeed
    }

    /**
     * Divides speed by the movement-speed attribute relative to 0.1. An attribute of 0.1 leaves
     * the speed as is; at 0.13, a speed of 0.65 gives 0.5. Invalid values fall back to 0.1, 1, or
     * a ratio of 0.
     */
    private fun calculateMovementSpeedRatio(entity: LivingEntity, horizontalSpeed: Float): Float {
        val baseMovementSpeed = entity.getAttributeValue(Attributes.MOVEMENT_SPEED)
            .toFloat()
            .takeIf { it.isFinite() && it > 0.0f }
            ?: 0.1f
        val normalizedBaseSpeed = (baseMovementSpeed / 0.1f)
            .takeIf { it.isFinite() && it > 0.0f }
            ?: 1.0f
        return (horizontalSpeed / normalizedBaseSpeed)
            .takeIf { it.isFinite() && it >= 0.0f }
            ?: 0.0f
    }

    /**
     * Graph parameters win over curves, checked in the order shown, and a missing offset is 0.
     */
    private fun readRotationYawOffset(
        curves: Map<String, Float>,
        graphParameters: Map<String, Any>,
    ): Float {
        return readFloatParameter(graphParameters["spark_rotation_yaw_offset"])
            ?: readFloatParameter(graphParameters["RotationYawOffset"])
            ?: readFloatParameter(graphParameters["rotation_yaw_offset"])
            ?: curves["spark_rotation_yaw_offset"]
            ?: curves["RotationYawOffset"]
            ?: 0.0f
    }

    /**
     * The first frame on a vehicle, or on a new one, only records its yaw. Later frames queue the
     * wrapped yaw change when it is nonzero.
     */
    private fun updateMovementBaseDeltaYaw(entity: LivingEntity) {
        val vehicle = entity.vehicle
        if (vehicle == null) {
            movementBaseYawValid = false
            lastMovementBaseId = -1
            return
        }

        val baseId = vehicle.id
        val baseYaw = vehicle.yRot
        if (movementBaseYawValid && baseId == lastMovementBaseId) {
            val deltaYaw = wrapDegrees(baseYaw - lastMovementBaseYawDeg)
            if (deltaYaw != 0.0f) {
                injectMovementBaseDeltaYaw(deltaYaw)
            }
            lastMovementBaseYawDeg = baseYaw
            return
        }

        movementBaseYawValid = true
        lastMovementBaseId = baseId
        lastMovementBaseYawDeg = baseYaw
    }

    private fun shouldUseMovingViewDirectionRotation(
        rotationMode: RotationMode,
        moving: Boolean,
        hasInput: Boolean,
        sprinting: Boolean,
    ): Boolean {
        // Outside VIEW_DIRECTION this is simply moving; in VIEW_DIRECTION it also needs sprinting
        // or input.
        return moving && (rotationMode != RotationMode.VIEW_DIRECTION || sprinting || hasInput)
    }

    private fun damperExactAlpha(deltaTime: Float, halfLife: Float): Float {
        if (halfLife <= 0.0f) {
            return 1.0f
        }
        // Fraction of the remaining gap closed in deltaTime: one half-life closes half of it. A
        // half-life of 0 or less closes the whole gap at once.
        return (1.0f - exp(-LN2 / halfLife * deltaTime)).coerceIn(0.0f, 1.0f)
    }

    private data class AimingConstraintResult(val yaw: Float, val changed: Boolean)

    fun postApplyCurve(
        entity: LivingEntity,
        deltaTime: Float,
        curves: Map<String, Float> = emptyMap(),
        allowYawWrites: Boolean = yawWritesAllowed,
    ) {
        if (!enabled) {
            return
        }
        /**
         * Curve-driven yaw needs both its own switch and turn-in-place enabled.
         */
        if (!enableCurveDrivenYaw || !enableTurnInPlace) {
            return
        }
        if (!allowYawWrites) {
            return
        }
        if (curves.isEmpty()) {
            return
        }
        /**
         * Only the main curve name gates this, although the bridge itself also reads its alternate
         * name.
         */
        val rotationYawSpeed = curves["spark_rotation_yaw_speed"] ?: 0.0f
        if (abs(rotationYawSpeed) <= 0.01f) {
            return
        }
        curveBridge.apply(entity, curves, deltaTime)
        /**
         * Snaps the controller to the new body yaw so the next preUpdate does not smooth back
         * against the curve's rotation.
         */
        rotationController.setImmediate(entity.yBodyRot)
    }

    /**
     * Example with default speeds: 3.2385 lies halfway between 2.16 and 4.317 and gives 1.5;
     * speeds at or past sprintSpeed give 3.
     */
    fun calculateGaitAmount(speed: Float): Float {
        return when {
            speed <= 0.0f -> 0.0f
            speed < walkSpeed -> mapRangeClamped(speed, 0.0f, walkSpeed, 0.0f, 1.0f)
            speed < runSpeed -> mapRangeClamped(speed, walkSpeed, runSpeed, 1.0f, 2.0f)
            else -> mapRangeClamped(speed, runSpeed, sprintSpeed, 2.0f, 3.0f)
        }
    }

    private fun mapRangeClamped(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // An empty or inverted input range returns outMin instead of dividing by zero or a
        // negative span.
        if (inMax <= inMin) return outMin
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0.0f, 1.0f)
        return outMin + t * (outMax - outMin)
    }

    private fun readFloatParameter(raw: Any?): Float? {
        val value = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
        // NaN and infinite values count as missing.
        return value?.takeIf { it.isFinite() }
    }

    /**
     * Numbers are true above 0.5; strings are true for 1, true, yes or on (trimmed, any case);
     * everything else is false.
     */
    private fun readBooleanParameter(raw: Any?): Boolean = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> raw.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on")
        else -> false
    }

    /**
     * Like readBooleanParameter, but unknown strings and other types give null, so callers can
     * fall back to derived values.
     */
    private fun readOptionalBooleanParameter(raw: Any?): Boolean? = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> when (raw.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
        else -> null
    }

    private fun clampHeadRotation(entity: LivingEntity) {
        val headYaw = entity.yHeadRot
        val bodyYaw = entity.yBodyRot
        val delta = wrapDegrees(headYaw - bodyYaw)
        // Moves the body by the excess toward the head: with a 175° limit and a head 178° to the
        // right, the body turns 3° so the offset returns to 175°.
        if (abs(delta) > maxHeadYawOffset) {
            val excess = delta - sign(delta) * maxHeadYawOffset
            if (yawWritesAllowed) {
                EntityBodyYawWriter.write(entity, "turn_system.clamp_head", bodyYaw + excess)
                rotationController.setImmediate(entity.yBodyRot)
            }
        }
    }

    private fun refreshHead(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        inputYawDeg: Float,
        hasInput: Boolean,
        headFacingOwner: HeadFacingOwnerRequest?,
        headViewYawLimit: Float?,
    ) {
        // Captures once per entity tick, so several refreshes in one tick share the same previous
        // angles for render interpolation.
        if (headState.previousCaptureTick != entity.tickCount) {
            headState.capturePrevious()
            headState.previousCaptureTick = entity.tickCount
        }

        // A vehicle's rotation carries the body, so the head's relative yaw gets the same change.
        if (movementBaseDeltaYaw != 0.0f) {
            headState.yawAngle += movementBaseDeltaYaw
            movementBaseDeltaYaw = 0.0f
        }

        updateLocomotionYawVelocity(entity.yBodyRot, deltaTime)

        // Without an explicit owner, every mode except VELOCITY_DIRECTION looks toward the view.
        val lookTowardsView = when (headFacingOwner) {
            null -> rotationController.rotationMode != RotationMode.VELOCITY_DIRECTION
            HeadFacingOwnerRequest.MOVEMENT -> false
            HeadFacingOwnerRequest.VIEW,
            HeadFacingOwnerRequest.AIMING,
            -> true
        }
        // An explicit limit is clamped to [0, min(maxHeadYawOffset, 180)]; the movement-facing
        // head has no limit.
        val activeHeadViewYawLimit = if (lookTowardsView) {
            (headViewYawLimit ?: maxHeadYawOffset).coerceIn(0.0f, maxHeadYawOffset.coerceAtMost(180.0f))
        } else {
            null
        }
        // Subtracting the body's turn keeps the head steady in the world: if the body turned 10°
        // this frame, the relative head yaw drops by 10° before smoothing.
        headState.yawAngle -= locomotionYawVelocity * deltaTime
        headState.yawAngle = activeHeadViewYawLimit?.let { limit ->
            headState.yawAngle.coerceIn(-limit, limit)
        } ?: headState.yawAngle.coerceIn(-180.0f, 180.0f)

        val targetPitchAngle: Float
        var targetYawAngle: Float
        var readyToSwitchLookSides: Boolean

        if (!lookTowardsView) {
            targetPitchAngle = 0.0f
            // With input the head looks toward the input direction; otherwise it looks toward the
            // controller's target yaw.
            val baseYaw = if (hasInput) inputYawDeg else rotationController.targetYaw
            targetYawAngle = unwindDegrees(baseYaw - entity.yBodyRot)
            readyToSwitchLookSides = false

            // During a fast body turn the head leads in the turning direction by the target's
            // size.
            if (abs(locomotionYawVelocity) > headLocomotionYawSpeedThreshold) {
                targetYawAngle = sign(locomotionYawVelocity) * abs(targetYawAngle)
            } else if (abs(targetYawAngle) > 180.0f - headCounterClockwiseRotationAngleThreshold) {
                targetYawAngle = headState.yawAngle
            }

            headState.switchingLookSides = false
        } else {
            targetPitchAngle = entity.xRot
            targetYawAngle = unwindDegrees(viewYawDeg - entity.yBodyRot)
            readyToSwitchLookSides = false

            // Without an explicit limit, view targets stay 5° short of the back by default.
            val clampMax = activeHeadViewYawLimit ?: (180.0f - headCounterClockwiseRotationAngleThreshold)
            targetYawAngle = targetYawAngle.coerceIn(-clampMax, clampMax)

            // In third person, a head at +90° or more with a target at -160° or less is pinned at
            // +clampMax rather than swinging across the front. A switch is armed only when there
            // is no input.
            if (!headIsFirstPersonView) {
                if (headState.yawAngle >= headSwitchSidesCurrentYawAngleThreshold &&
                    targetYawAngle <= -headSwitchSidesTargetYawAngleThreshold
                ) {
                    targetYawAngle = clampMax
                    readyToSwitchLookSides = !hasInput
                } else if (headState.yawAngle <= -headSwitchSidesCurrentYawAngleThreshold &&
                    targetYawAngle >= headSwitchSidesTargetYawAngleThreshold
                ) {
                    targetYawAngle = -clampMax
                    readyToSwitchLookSides = !hasInput
                }
            }
        }

        if (enableHeadLimitLog) {
            val absTarget = abs(targetYawAngle)
            val absCurrent = abs(headState.yawAngle)
            // Logs when either angle nears the back or a side switch is armed.
            if (absTarget >= headLimitLogThreshold || absCurrent >= headLimitLogThreshold || readyToSwitchLookSides) {
                logger.warn(
                    "ALS Head limit: entity={} tick={} mode={} hasInput={} viewYaw={} bodyYaw={} inputYaw={} targetYaw={} currentYaw={} yawVel={} switching={} readySwitch={}",
                    entity.id,
                    entity.tickCount,
                    rotationController.rotationMode,
                    hasInput,
                    viewYawDeg,
                    entity.yBodyRot,
                    inputYawDeg,
                    targetYawAngle,
                    headState.yawAngle,
                    locomotionYawVelocity,
                    headState.switchingLookSides,
                    readyToSwitchLookSides,
                )
            }
        }

        // The first refresh after a reset snaps to the targets, with previous values matched and
        // velocity zeroed.
        if (headState.initializationRequired) {
            headState.initializationRequired = false
            headState.pitchAngle = targetPitchAngle
            headState.yawAngle = targetYawAngle
            headState.snapPreviousToCurrent()
            headState.yawVelocity = 0.0f
            headState.switchingLookSides = false
        } else {
            headState.pitchAngle = damperExactAngle(headState.pitchAngle, targetPitchAngle, deltaTime, headPitchInterpolationHalfLife)

            // The switching flag latches on and clears only once the head is within
            // headSwitchSidesCompletionYawThreshold of its target.
            if (readyToSwitchLookSides) {
                headState.switchingLookSides = true
            } else {
                val deltaYaw = unwindDegrees(targetYawAngle - headState.yawAngle)
                if (abs(deltaYaw) <= headSwitchSidesCompletionYawThreshold) {
                    headState.switchingLookSides = false
                }
            }

            val smoothingTime = if (headState.switchingLookSides) {
                headSwitchLookSidesYawInterpolationSmoothingTime
            } else {
                headYawInterpolationSmoothingTime
            }

            // The spring keeps the head yaw velocity from frame to frame, so direction changes
            // ease rather than jump.
            val (newYaw, newYawVel) = criticallyDampedSmoothing(
                headState.yawAngle,
                headState.yawVelocity,
                targetYawAngle,
                0.0f,
                deltaTime,
                smoothingTime,
            )
            headState.yawAngle = newYaw
            headState.yawVelocity = newYawVel
        }

        // A final clamp to the active limit also zeroes velocity so the spring does not keep
        // pushing against the limit.
        if (activeHeadViewYawLimit != null) {
            val limit = activeHeadViewYawLimit
            val clampedYaw = headState.yawAngle.coerceIn(-limit, limit)
            if (abs(clampedYaw - headState.yawAngle) > 0.0001f) {
                headState.yawAngle = clampedYaw
                headState.yawVelocity = 0.0f
            }
        }

        headState.yawAmount = (headState.yawAngle / 360.0f) + 0.5f
    }

    private fun updateLocomotionYawVelocity(currentBodyYaw: Float, deltaTime: Float) {
        // The first sample after a reset, or a zero or negative deltaTime, records the yaw and
        // reports no velocity instead of dividing.
        if (!lastBodyYawValid || deltaTime <= 0.0f) {
            lastBodyYawDeg = currentBodyYaw
            lastBodyYawValid = true
            locomotionYawVelocity = 0.0f
            return
        }

        val delta = unwindDegrees(currentBodyYaw - lastBodyYawDeg)
        // For example, a yaw move from 170° to -170° unwinds to +20°; at dt 0.05 that is 400°/s.
        locomotionYawVelocity = delta / deltaTime
        lastBodyYawDeg = currentBodyYaw
    }

    /**
     * Kotlin's % keeps the sign, so the result lies in [-180, 180]: 540 gives 180, -540 gives
     * -180, and 350 gives -10.
     */
    private fun wrapDegrees(angle: Float): Float {
        var result = angle % 360.0f
        if (result > 180.0f) result -= 360.0f
        if (result < -180.0f) result += 360.0f
        return result
    }

    private fun fmtAngle(value: Float): String = "%.4f".format(value)

    private fun fmtOptionalAngle(value: Float?): String =
        value?.takeIf { it.isFinite() }?.let(::fmtAngle) ?: "null"

    private fun unwindDegrees(angle: Float): Float {
        return wrapDegrees(angle)
    }

    /**
     * Deltas past 175° (by default) go the negative way round: 178 becomes -182.
     */
    private fun remapAngleForCounterClockwiseRotation(angle: Float): Float {
        return if (angle > 180.0f - headCounterClockwiseRotationAngleThreshold) angle - 360.0f else angle
    }

    private fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
        var delta = unwindDegrees(target - current)
        // A tiny gap, or a half-life of 0 or less, returns the target directly.
        if (abs(delta) < 1.0e-6f || halfLife <= 0.0f) return target
        delta = remapAngleForCounterClockwiseRotation(delta)
        val k = LN2 / halfLife
        val factor = kotlin.math.exp(-k * deltaTime)
        // Example: current 0°, target 178°, half-life 0.1 and dt 0.1 give a factor of 0.5. The
        // delta is remapped to -182, so the result is -91.
        return unwindDegrees(current + delta * (1.0f - factor))
    }

    /**
     * Critically damped spring with omega = 2 / smoothTime (0.14 s gives about 14.3). A
     * non-positive time returns the target and its velocity directly.
     */
    private fun criticallyDampedSmoothing(
        current: Float,
        velocity: Float,
        target: Float,
        targetVelocity: Float,
        deltaTime: Float,
        smoothTime: Float,
    ): Pair<Float, Float> {
        if (smoothTime <= 0.0f || deltaTime <= 0.0f) {
            return target to targetVelocity
        }

        val omega = 2.0f / smoothTime
        val x = current - target
        val v = velocity - targetVelocity
        val exp = kotlin.math.exp(-omega * deltaTime)

        val newX = (x + (v + omega * x) * deltaTime) * exp
        val newV = (v - omega * (v + omega * x) * deltaTime) * exp

        return (target + newX) to (targetVelocity + newV)
    }

    /**
     * Same clearing as reset, but it marks the rotation state as initialized, so the next
     * preUpdate keeps this yaw instead of resyncing from the entity.
     */
    fun setImmediate(yaw: Float) {
        externalRotationOwnerActive = false
        rotationController.setImmediate(yaw)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        viewYawSpeed = 0.0f
        activeTurnRequest = TurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        headState.reset()
        lastBodyYawValid = false
        locomotionYawVelocity = 0.0f
        movementBaseDeltaYaw = 0.0f
        movementBaseYawValid = false
        lastMovementBaseId = -1
        lastMovementBaseYawDeg = 0.0f
        rotationStateInitialized = true
        rotationTowardsLastInputDirectionBlocked = true
        viewRelativeTargetYawAngle = 0.0f
        aimingYawAngleLimit = 180.0f
        aimingLimitAppliedThisFrame = false
        resetAimingLimit = true
    }

    /**
     * Leaves the rotation state uninitialized, so the next enabled preUpdate snaps the controller
     * to the entity's body yaw.
     */
    fun reset(yaw: Float = 0.0f) {
        externalRotationOwnerActive = false
        rotationController.reset(yaw)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        viewYawSpeed = 0.0f
        activeTurnRequest = TurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        headState.reset()
        lastBodyYawValid = false
        locomotionYawVelocity = 0.0f
        movementBaseDeltaYaw = 0.0f
        movementBaseYawValid = false
        lastMovementBaseId = -1
        lastMovementBaseYawDeg = 0.0f
        rotationStateInitialized = false
        rotationTowardsLastInputDirectionBlocked = true
        viewRelativeTargetYawAngle = 0.0f
        aimingYawAngleLimit = 180.0f
        aimingLimitAppliedThisFrame = false
        resetAimingLimit = true
    }

    private fun updateRotateInPlace(
        entity: LivingEntity,
        viewYawDelta: Float,
        deltaTime: Float,
        viewYawDeg: Float,
        graphParameters: MutableMap<String, Any>,
    ) {
        val rotationMode = rotationController.rotationMode
        // Rotate in place runs only in AIMING mode or first-person view; otherwise its state is
        // cleared and republished.
        val ripAllowed = rotationMode == RotationMode.AIMING || headIsFirstPersonView
        if (!ripAllowed) {
            rotateInPlaceState.reset()
            writeRipParameters(graphParameters)
            return
        }
        // The sign of the offset picks the direction: -30° sets rotatingLeft, +30° sets
        // rotatingRight.
        rotateInPlaceState.rotatingLeft = viewYawDelta < -rotateInPlaceMinAngle
        rotateInPlaceState.rotatingRight = viewYawDelta > rotateInPlaceMinAngle

        // With no direction the target rate is ripPlayRateMin; otherwise the view yaw speed maps
        // the rate between min and max.
        val targetPlayRate = if (!rotateInPlaceState.rotatingLeft && !rotateInPlaceState.rotatingRight) {
            ripPlayRateMin
        } else {
            val absYawSpeed = abs(viewYawSpeed)
            mapRangeClamped(absYawSpeed, 0f, ripReferenceViewYawSpeed, ripPlayRateMin, ripPlayRateMax)
        }

        val currentPlayRate = rotateInPlaceState.playRate
        val interpSpeed = ripPlayRateInterpolationSpeed * deltaTime
        // The play rate moves at a fixed speed: with dt 0.05 and speed 5 it changes by at most
        // 0.25 per frame.
        rotateInPlaceState.playRate = lerpConstant(currentPlayRate, targetPlayRate, interpSpeed)

        val targetYaw = viewYawDeg
        // AIMING turns faster, with a 0.1 s half-life override; the other case uses the
        // controller's own half-life.
        rotationController.targetYawRotationSpeed = if (rotationMode == RotationMode.AIMING) 1000.0f else 500.0f
        val halfLifeOverride = if (rotationMode == RotationMode.AIMING) 0.1f else null
        rotationController.update(
            targetYaw = targetYaw,
            deltaTime = deltaTime,
            speedNorm = 0.0f,
            viewYawSpeed = viewYawSpeed,
            gaitAmount = null,
            halfLifeOverride = halfLifeOverride
        )
        if (yawWritesAllowed) {
            EntityBodyYawWriter.write(entity, "turn_system.update_rotate_in_place", rotationController.currentYaw)
        }

        writeRipParameters(graphParameters)
    }

    /**
     * Publishes the state as floats, 1 or 0 for each direction, plus the current play rate.
     */
    private fun writeRipParameters(graphParameters: MutableMap<String, Any>) {
        graphParameters[ripRotatingLeftParamName] = if (rotateInPlaceState.rotatingLeft) 1.0f else 0.0f
        graphParameters[ripRotatingRightParamName] = if (rotateInPlaceState.rotatingRight) 1.0f else 0.0f
        graphParameters[ripPlayRateParamName] = rotateInPlaceState.playRate
    }

    /**
     * Steps at most maxDelta toward the target and lands exactly on it when within reach.
     */
    private fun lerpConstant(current: Float, target: Float, maxDelta: Float): Float {
        val delta = target - current
        return if (abs(delta) <= maxDelta) {
            target
        } else {
            current + maxDelta * (if (delta > 0) 1f else -1f)
        }
    }

    private fun updateMovingTurn(
        entity: LivingEntity,
        deltaTime: Float,
        horizontalSpeed: Float,
        viewYawDeg: Float,
        velocity: Vec3,
        inputYawDeg: Float,
        hasInput: Boolean
    ) {
        val currentYaw = entity.yBodyRot
        val velocityHeadingYaw = computeVelocityHeadingYaw(velocity, sparkMovingSpeedThreshold)
        val rotationSpeed = when (rotationController.rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> 800.0f
            RotationMode.VIEW_DIRECTION -> 500.0f
            RotationMode.AIMING -> 1000.0f
        }
        val targetYaw = when (rotationController.rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> {
                velocityHeadingYaw ?: if (hasInput) inputYawDeg else currentYaw
            }
            RotationMode.VIEW_DIRECTION -> viewYawDeg
            RotationMode.AIMING -> {
                val delta = wrapDegrees(viewYawDeg - currentYaw)
                val clamped = delta.coerceIn(-aimingMaxYawOffset, aimingMaxYawOffset)
                currentYaw + clamped
            }
        }
        val speedNorm = (horizontalSpeed / maxMoveSpeed).coerceIn(0.0f, 1.0f)
        val gaitAmount = calculateGaitAmount(horizontalSpeed)
        rotationController.targetYawRotationSpeed = rotationSpeed
        val halfLifeOverride = if (rotationController.rotationMode == RotationMode.AIMING) 0.1f else null
        rotationController.update(
            targetYaw = targetYaw,
            deltaTime = deltaTime,
            speedNorm = speedNorm,
            viewYawSpeed = viewYawSpeed,
            gaitAmount = gaitAmount,
            halfLifeOverride = halfLifeOverride
        )
        if (yawWritesAllowed) {
            EntityBodyYawWriter.write(entity, "turn_system.update_moving_turn", rotationController.currentYaw)
        }
        rotateInPlaceState.reset()
    }

    /**
     * Heading from atan2(-x, z): velocity along +z gives 0°, along -x gives 90°, and along +x
     * gives -90°. At or below the minimum planar speed, no heading is returned.
     */
    private fun computeVelocityHeadingYaw(velocity: Vec3, minPlanarSpeed: Float): Float? {
        val planarSpeedSqr = velocity.x * velocity.x + velocity.z * velocity.z
        if (planarSpeedSqr <= minPlanarSpeed * minPlanarSpeed) {
            return null
        }
        return Math.toDegrees(atan2(-velocity.x, velocity.z)).toFloat()
    }

    private fun updateTurnInPlace(
        viewYawDelta: Float,
        horizontalSpeed: Float,
        deltaTime: Float,
        canTurn: Boolean,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float>
    ) {
        turnInPlaceController.update(viewYawDelta, viewYawSpeed, horizontalSpeed, deltaTime, canTurn)

        val newRequest = turnInPlaceController.currentRequest
        // A new request is adopted only when none is active. The controller is cleared at once so
        // it can start accumulating again, and the play-rate reference becomes 90 or 180.
        if (newRequest != TurnRequest.NONE && activeTurnRequest == TurnRequest.NONE) {
            activeTurnRequest = newRequest
            requestFrameCount = 0
            turnRequestGeneration += 1
            turnInPlaceController.clearRequest()
            playRateCalculator.referenceAngle = newRequest.getAngle()
        }

        graphParameters[turnRequestParamName] = activeTurnRequest.toParamValue()

        val rotationYawSpeed = curves["spark_rotation_yaw_speed"] ?: 0.0f
        // Playing is judged only by the main curve name, using the same 0.01 cutoff as the curve
        // bridge.
        isPlayingTurnAnimation = kotlin.math.abs(rotationYawSpeed) > 0.01f

        if (isPlayingTurnAnimation && activeTurnRequest != TurnRequest.NONE) {
            // Play rate compares the remaining view offset with the animation's progress against
            // the request's angle.
            currentPlayRate = playRateCalculator.calculateFromProgress(
                currentAngleDelta = viewYawDelta,
                animProgress = estimateAnimProgress(curves)
            )
            graphParameters[turnPlayRateParamName] = currentPlayRate
        }

        if (activeTurnRequest != TurnRequest.NONE) {
            // The count starts in the frame the request is adopted. With requestHoldFrames = 2,
            // the third call can clear it, but only once the yaw-speed curve has gone quiet.
            requestFrameCount++
            if (requestFrameCount > requestHoldFrames && kotlin.math.abs(rotationYawSpeed) <= 0.01f) {
                activeTurnRequest = TurnRequest.NONE
                requestFrameCount = 0
            }
        }
    }

    private fun estimateAnimProgress(curves: Map<String, Float>): Float {
        // A progress curve wins. Otherwise progress is estimated from held frames, assuming 60
        // frames per second and a 0.5 s turn, so 15 frames gives 0.5.
        val progressCurve = curves["spark_turn_progress"] ?: curves["spark:turn_progress"]
        if (progressCurve != null) return progressCurve

        val estimatedDuration = 0.5f
        val frameTime = 1.0f / 60.0f
        return (requestFrameCount * frameTime / estimatedDuration).coerceIn(0.0f, 1.0f)
    }

    companion object {
        private const val LN2: Float = 0.6931472f
    }
}
