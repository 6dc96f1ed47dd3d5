/*
 * Decides, for one foot effector each frame, whether IK planning treats it as planted, swinging or
 * under root-motion takeover, and rebuilds that decision from a debug selection map.
 * resolvePredictIkAuthoritySnapshot first gets a raw swing decision from planted weights and
 * next-step times. It then runs a late-plant contact latch that can keep a swinging foot grounded
 * for a short hold once it nears its landing point. The latch's holdRemainingSec must be passed
 * back as previousHoldRemainingSec on the next frame, or the hold never carries over. The two
 * should-functions only read the finished snapshot.
 */
package cn.tallenia.spark_core.animation.predictik

import kotlin.math.abs
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec3

/**
 * A planted weight at or above this counts as grounded, and one below it counts as swinging, in
 * both the single-curve and the two-foot checks.
 */
private const val FOOT_PLANTED_SWING_THRESHOLD = 0.5f

/**
 * Two planted weights closer than this are a tie, so 0.62 against 0.65 does not pick a swing side.
 */
private const val FOOT_PLANTED_TIE_EPSILON = 0.05f

/**
 * Margin for comparing two next-step times, and the minimum fallback time that still counts as
 * swing.
 */
private const val NEXT_STEP_TIME_TIE_EPSILON = 0.001f

/**
 * Fresh contact is only detected once the next step is at most this many seconds away.
 */
private const val LATE_PLANT_CONTACT_WINDOW_SEC = 0.05f

/**
 * Hold set on each fresh contact; with 1/60 s frames it decays 0.06 → 0.043 → 0.027 → 0.010 → 0,
 * so grounding lasts the fresh frame plus three more if raw swing persists.
 */
private const val LATE_PLANT_CONTACT_HOLD_SEC = 0.06f

/**
 * Largest absolute height difference between foot and landing ground that still counts as contact.
 */
private const val LATE_PLANT_CONTACT_HEIGHT_TOLERANCE = 0.03

/**
 * Largest horizontal (x/z) distance from the landing ground that still counts as contact.
 */
private const val LATE_PLANT_CONTACT_PLANAR_TOLERANCE = 0.18

/**
 * The hold must stay strictly above this for forceGrounded to hold.
 */
private const val LATE_PLANT_CONTACT_EPSILON = 0.001f

/**
 * 把当前帧的脚相位原始判断、兜底时序提示和接触接管信息，压成唯一的规划权威真相。
 */
fun resolvePredictIkAuthoritySnapshot(
    effectorId: EffectorId,
    leftFootPlanted: Float?,
    rightFootPlanted: Float?,
    leftNextStepTimeSec: Float,
    rightNextStepTimeSec: Float,
    fallbackNextStepTimeSec: Float,
    currentFootWorld: Vec3?,
    landingGround: Vec3?,
    previousHoldRemainingSec: Float,
    deltaTimeSec: Float,
    rootMotionTakeoverActive: Boolean,
    forcedFootLockActive: Boolean = false,
): PredictIkAuthoritySnapshot {
    // The raw decision comes first because its inSwing flag gates the contact latch.
    val rawSwingDecision = resolvePredictIkRawSwingDecision(
        effectorId = effectorId,
        leftFootPlanted = leftFootPlanted,
        rightFootPlanted = rightFootPlanted,
        leftNextStepTimeSec = leftNextStepTimeSec,
        rightNextStepTimeSec = rightNextStepTimeSec,
        fallbackNextStepTimeSec = fallbackNextStepTimeSec,
    )
    val rawInSwing = rawSwingDecision.inSwing
    // The latch sees only the fallback next-step time, not the per-side times.
    val contactLatch = resolvePredictIkLatePlantContactLatch(
        rawInSwing = rawInSwing,
        nextStepTimeSec = fallbackNextStepTimeSec,
        deltaTimeSec = deltaTimeSec,
        currentFootWorld = currentFootWorld,
        landingGround = landingGround,
        previousHoldRemainingSec = previousHoldRemainingSec,
    )
    // Precedence runs forced foot lock, then takeover, then swing; a grounded latch turns a raw
    // swing into PLANTED.
    val rawPhase = when {
        forcedFootLockActive -> PredictIkAuthorityPhase.PLANTED
        rootMotionTakeoverActive -> PredictIkAuthorityPhase.TAKEOVER
        rawInSwing && !contactLatch.forceGrounded -> PredictIkAuthorityPhase.SWING
        else -> PredictIkAuthorityPhase.PLANTED
    }
    // Same precedence as the phase, so "landing_contact_grounded" appears only when the latch
    // alone changed a raw swing to PLANTED.
    val reason = when {
        forcedFootLockActive -> "forced_foot_lock"
        rawPhase == PredictIkAuthorityPhase.TAKEOVER -> "takeover_authority"
        rawPhase == PredictIkAuthorityPhase.SWING -> "swing_authority"
        contactLatch.forceGrounded -> "landing_contact_grounded"
        else -> "planted"
    }
    // phaseRawInSwing keeps the raw flag even when the phase overrides it, so readers can tell an
    // override from a true plant.
    return PredictIkAuthoritySnapshot(
        phase = rawPhase,
        reason = reason,
        rawSwingDecision = rawSwingDecision,
        phaseRawInSwing = rawInSwing,
        landingContact = contactLatch,
    )
}

/**
 * 从选步调试快照回填 authority 真相。
 */
fun readPredictIkAuthoritySnapshot(selection: Map<String, Any?>): PredictIkAuthoritySnapshot? {
    // A missing or non-map "authority" entry yields no snapshot.
    val authority = selection["authority"] as? Map<*, *> ?: return null
    val phaseRaw = readString(authority["phase"])
    if (phaseRaw.isBlank()) {
        return null
    }
    // The phase name is matched case-insensitively; an unknown name rejects the whole snapshot.
    val phase = when (phaseRaw.lowercase()) {
        "planted" -> PredictIkAuthorityPhase.PLANTED
        "swing" -> PredictIkAuthorityPhase.SWING
        "takeover" -> PredictIkAuthorityPhase.TAKEOVER
        else -> return null
    }
    // If the raw flag is absent or unparseable, it is inferred as true only for a SWING phase.
    val rawInSwing = readBoolean(authority["phase_raw_in_swing"]) ?: (phase == PredictIkAuthorityPhase.SWING)
    val reason = readString(authority["reason"]).ifBlank { "unknown" }
    val rawSwingSource = readString(authority["raw_swing_source"]).ifBlank { "unknown" }
    // A blank side becomes null, which matches the live decision's "no swinging side".
    val resolvedSwingSide = readString(authority["resolved_swing_side"]).ifBlank { null }
    val leftFootPlanted = readFloat(authority["left_foot_planted"])
    val rightFootPlanted = readFloat(authority["right_foot_planted"])
    val leftNextStepTimeSec = readFloat(authority["left_next_step_time_sec"])
    val rightNextStepTimeSec = readFloat(authority["right_next_step_time_sec"])
    val rawSwingDecision = PredictIkRawSwingDecision(
        inSwing = rawInSwing,
        source = rawSwingSource,
        swingSide = resolvedSwingSide,
        leftFootPlanted = leftFootPlanted,
        rightFootPlanted = rightFootPlanted,
        leftNextStepTimeSec = leftNextStepTimeSec,
        rightNextStepTimeSec = rightNextStepTimeSec,
        currentFootPlanted = readFloat(authority["foot_planted"]),
        otherFootPlanted = readFloat(authority["other_foot_planted"]),
    )
    // Missing contact fields default to not grounded, not fresh and zero hold, while gaps and
    // ground stay null.
    val contactLatch = PredictIkLatePlantContactLatch(
        forceGrounded = readBoolean(authority["contact_grounded"]) ?: false,
        freshContact = readBoolean(authority["contact_fresh"]) ?: false,
        holdRemainingSec = readFloat(authority["contact_hold_sec"]) ?: 0.0f,
        verticalGap = readDouble(authority["contact_gap"]),
        planarGap = readDouble(authority["contact_planar_gap"]),
        referenceGround = readVec3(authority["contact_ground"]),
    )
    return PredictIkAuthoritySnapshot(
        phase = phase,
        reason = reason,
        rawSwingDecision = rawSwingDecision,
        phaseRawInSwing = rawInSwing,
        landingContact = contactLatch,
    )
}

/**
 * 着地接触成立后，抑制 PATH authority。
 */
fun shouldSuppressPredictIkPathAuthorityAfterLanding(
    authority: PredictIkAuthoritySnapshot,
): Boolean {
    // Only the latch's forceGrounded counts; a fresh contact without grounding does not suppress.
    return authority.landingContact.forceGrounded
}

/**
 * synthetic 只在显式 swing / takeover 窗口内承担 forward-support 角色。
 */
fun shouldSelectPredictIkForwardSupport(
    authority: PredictIkAuthoritySnapshot,
): Boolean {
    // A live SWING phase already excludes forceGrounded, so the suppression check mainly matters
    // for TAKEOVER, where the latch runs regardless, and for snapshots read back from maps.
    return !shouldSuppressPredictIkPathAuthorityAfterLanding(authority) &&
        (authority.phase == PredictIkAuthorityPhase.SWING ||
            authority.phase == PredictIkAuthorityPhase.TAKEOVER)
}

/**
 * 末端接近地面后，在一小段时间内保持接触锁存，不立刻松手。
 */
fun resolvePredictIkLatePlantContactLatch(
    rawInSwing: Boolean,
    nextStepTimeSec: Float,
    deltaTimeSec: Float,
    currentFootWorld: Vec3?,
    landingGround: Vec3?,
    previousHoldRemainingSec: Float,
): PredictIkLatePlantContactLatch {
    // 负的 deltaTime 按 0 处理
    val clampedDelta = deltaTimeSec.coerceAtLeast(0.0f)
    // Each frame the carried hold counts down by the clamped delta and stops at 0.
    val nextHold = (previousHoldRemainingSec - clampedDelta).coerceAtLeast(0.0f)
    // Null when either point is missing, and a null gap rules out fresh contact.
    val verticalGap = if (currentFootWorld != null && landingGround != null) {
        abs(currentFootWorld.y - landingGround.y)
    } else {
        null
    }
    val planarGap = if (currentFootWorld != null && landingGround != null) {
        val dx = currentFootWorld.x - landingGround.x
        val dz = currentFootWorld.z - landingGround.z
        // Horizontal distance in the x/z plane only.
        sqrt(dx * dx + dz * dz)
    } else {
        null
    }
    // For example, with next step in 0.04 s, height gap 0.02 and planar gap 0.1, contact is fresh;
    // at 0.06 s it is not.
    val fresh = rawInSwing &&
        nextStepTimeSec <= LATE_PLANT_CONTACT_WINDOW_SEC &&
        verticalGap != null &&
        verticalGap <= LATE_PLANT_CONTACT_HEIGHT_TOLERANCE &&
        planarGap != null &&
        planarGap <= LATE_PLANT_CONTACT_PLANAR_TOLERANCE
    // A fresh contact resets the hold to its full length instead of adding to it.
    val holdRemainingSec = when {
        fresh -> LATE_PLANT_CONTACT_HOLD_SEC
        else -> nextHold
    }
    // Grounding also needs rawInSwing, so a raw-planted foot is never forced grounded, but its
    // hold still decays and is returned.
    return PredictIkLatePlantContactLatch(
        forceGrounded = rawInSwing && holdRemainingSec > LATE_PLANT_CONTACT_EPSILON,
        freshContact = fresh,
        holdRemainingSec = holdRemainingSec,
        verticalGap = verticalGap,
        planarGap = planarGap,
        referenceGround = landingGround,
    )
}

/**
 * 从原始脚相位快照里抽出唯一的摆动侧判定。
 */
fun resolvePredictIkRawSwingDecision(
    effectorId: EffectorId,
    leftFootPlanted: Float?,
    rightFootPlanted: Float?,
    leftNextStepTimeSec: Float,
    rightNextStepTimeSec: Float,
    fallbackNextStepTimeSec: Float,
): PredictIkRawSwingDecision {
    // Only "left" and "right", in any letter case, select a side; any other id takes the fallback
    // paths.
    val requestedSide = effectorId.value.lowercase()
    // Non-finite weights become null and finite ones are clamped to 0..1, so 1.4 reads as 1.0.
    val normalizedLeftFootPlanted = leftFootPlanted
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
    val normalizedRightFootPlanted = rightFootPlanted
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
    // Current and other weights are null for an unrecognised side.
    val currentFootPlanted = when (requestedSide) {
        "left" -> normalizedLeftFootPlanted
        "right" -> normalizedRightFootPlanted
        else -> null
    }
    val otherFootPlanted = when (requestedSide) {
        "left" -> normalizedRightFootPlanted
        "right" -> normalizedLeftFootPlanted
        else -> null
    }
    val normalizedLeftNextStepTimeSec = leftNextStepTimeSec.takeIf { it.isFinite() }
    val normalizedRightNextStepTimeSec = rightNextStepTimeSec.takeIf { it.isFinite() }

    // The two-foot resolution needs a known side and both weights; otherwise a simpler rule
    // decides.
    if (requestedSide != "left" && requestedSide != "right" ||
        normalizedLeftFootPlanted == null || normalizedRightFootPlanted == null
    ) {
        // With only the requested foot's weight known, swing is that weight below 0.5.
        if (currentFootPlanted != null) {
            return PredictIkRawSwingDecision(
                inSwing = currentFootPlanted < FOOT_PLANTED_SWING_THRESHOLD,
                source = "foot_planted_single_curve",
                swingSide = null,
                leftFootPlanted = normalizedLeftFootPlanted,
                rightFootPlanted = normalizedRightFootPlanted,
                leftNextStepTimeSec = normalizedLeftNextStepTimeSec,
                rightNextStepTimeSec = normalizedRightNextStepTimeSec,
                currentFootPlanted = currentFootPlanted,
                otherFootPlanted = otherFootPlanted,
            )
        }
        // With no usable weight, a fallback time above 0.001 s means swing, and the swing side is
        // the requested id as given.
        return PredictIkRawSwingDecision(
            inSwing = fallbackNextStepTimeSec > NEXT_STEP_TIME_TIE_EPSILON,
            source = "next_step_time_fallback",
            swingSide = if (fallbackNextStepTimeSec > NEXT_STEP_TIME_TIE_EPSILON) requestedSide else null,
            leftFootPlanted = normalizedLeftFootPlanted,
            rightFootPlanted = normalizedRightFootPlanted,
            leftNextStepTimeSec = normalizedLeftNextStepTimeSec,
            rightNextStepTimeSec = normalizedRightNextStepTimeSec,
            currentFootPlanted = null,
            otherFootPlanted = null,
        )
    }

    // Raw per-side times are passed here, because the resolver maps non-finite or near-zero times
    // to infinity itself.
    val resolved = resolvePredictIkSwingSideFromFootPhase(
        leftFootPlanted = normalizedLeftFootPlanted,
        rightFootPlanted = normalizedRightFootPlanted,
        leftNextStepTimeSec = leftNextStepTimeSec,
        rightNextStepTimeSec = rightNextStepTimeSec,
    )
    return PredictIkRawSwingDecision(
        inSwing = resolved.side == requestedSide,
        source = resolved.source,
        swingSide = resolved.side,
        leftFootPlanted = normalizedLeftFootPlanted,
        rightFootPlanted = normalizedRightFootPlanted,
        leftNextStepTimeSec = normalizedLeftNextStepTimeSec,
        rightNextStepTimeSec = normalizedRightNextStepTimeSec,
        currentFootPlanted = currentFootPlanted,
        otherFootPlanted = otherFootPlanted,
    )
}

private fun resolvePredictIkSwingSideFromFootPhase(
    leftFootPlanted: Float,
    rightFootPlanted: Float,
    leftNextStepTimeSec: Float,
    rightNextStepTimeSec: Float,
): PredictIkPhaseSwingSide {
    // One grounded foot makes the other the swinging side; two grounded feet mean no swing.
    val leftGrounded = leftFootPlanted >= FOOT_PLANTED_SWING_THRESHOLD
    val rightGrounded = rightFootPlanted >= FOOT_PLANTED_SWING_THRESHOLD
    when {
        leftGrounded && rightGrounded -> {
            return PredictIkPhaseSwingSide(side = null, source = "foot_planted_grounded")
        }

        !leftGrounded && rightGrounded -> {
            return PredictIkPhaseSwingSide(side = "left", source = "foot_planted_single_side")
        }

        leftGrounded && !rightGrounded -> {
            return PredictIkPhaseSwingSide(side = "right", source = "foot_planted_single_side")
        }
    }

    // Both feet are below the threshold here, so the foot whose next step comes sooner swings.
    val normalizedLeftNext = normalizePredictIkSwingNextStepTime(leftNextStepTimeSec)
    val normalizedRightNext = normalizePredictIkSwingNextStepTime(rightNextStepTimeSec)
    when {
        // For example, left 0.2 s and right 0.5 s picks left; two infinite times match neither
        // branch.
        normalizedLeftNext + NEXT_STEP_TIME_TIE_EPSILON < normalizedRightNext -> {
            return PredictIkPhaseSwingSide(side = "left", source = "foot_planted_dual_next_step")
        }
        normalizedRightNext + NEXT_STEP_TIME_TIE_EPSILON < normalizedLeftNext -> {
            return PredictIkPhaseSwingSide(side = "right", source = "foot_planted_dual_next_step")
        }
    }

    when {
        // If the times tie, the lighter-planted foot swings, e.g. 0.2 against 0.4 picks left.
        leftFootPlanted + FOOT_PLANTED_TIE_EPSILON < rightFootPlanted -> {
            return PredictIkPhaseSwingSide(side = "left", source = "foot_planted_dual_weight")
        }
        rightFootPlanted + FOOT_PLANTED_TIE_EPSILON < leftFootPlanted -> {
            return PredictIkPhaseSwingSide(side = "right", source = "foot_planted_dual_weight")
        }
    }

    // Reached when times and weights are both within their tie margins.
    return PredictIkPhaseSwingSide(side = null, source = "foot_planted_dual_tie")
}

/**
 * 非有限值或接近零的下一步时间视为无穷远。
 */
private fun normalizePredictIkSwingNextStepTime(
    value: Float,
): Float {
    // A time at or below 0.0001 s becomes infinite, so it never wins the sooner-step comparison.
    return if (value.isFinite() && value > 0.0001f) value else Float.POSITIVE_INFINITY
}

private fun readString(value: Any?): String {
    // Null becomes an empty string, which callers treat as blank.
    return value?.toString()?.trim().orEmpty()
}

private fun readBoolean(value: Any?): Boolean? {
    // Any non-zero number is true; only "1", "0", "true" and "false" strings parse, and others
    // give null.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Non-finite or unparseable values give null rather than NaN.
 */
private fun readFloat(value: Any?): Float? {
    return when (value) {
        is Number -> value.toFloat().takeIf { it.isFinite() }
        is String -> value.toFloatOrNull()?.takeIf { it.isFinite() }
        else -> null
    }
}

private fun readDouble(value: Any?): Double? {
    return when (value) {
        is Number -> value.toDouble().takeIf { it.isFinite() }
        is String -> value.toDoubleOrNull()?.takeIf { it.isFinite() }
        else -> null
    }
}

/**
 * A map needs finite x, y and z; one missing or bad coordinate gives null for the whole vector.
 */
private fun readVec3(value: Any?): Vec3? {
    return when (value) {
        is Vec3 -> value
        is Map<*, *> -> {
            val x = readDouble(value["x"]) ?: return null
            val y = readDouble(value["y"]) ?: return null
            val z = readDouble(value["z"]) ?: return null
            Vec3(x, y, z)
        }
        else -> null
    }
}
