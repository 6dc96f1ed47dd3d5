/*
 * Derives predictive-IK tuning values from an animation, a model and a movement speed, with
 * resolvePredictIkAutoTuning as the entry point. Swing durations come from next-step-time curve
 * bones or, failing those, from foot-down sync markers. Leg chain lengths are measured between
 * bone pivots. Speed times swing duration plus chain length gives the per-side and shared path
 * lengths. Swing durations sampled at 60 Hz are cached per animation in a weakly keyed map. Every
 * derived number becomes null when it is non-finite or not above a small epsilon.
 */
package cn.tallenia.spark_core.animation.predictik

import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.sample.KeyframeSampler
import cn.tallenia.spark_core.animation.anim.sample.OfflineResolver
import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.util.NextStepTimeCurveProvider
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.Collections
import java.util.LinkedHashSet
import java.util.WeakHashMap
import kotlin.math.sqrt

/**
 * Every field defaults to null or an empty list, so a tuning built from no usable input is still a
 * valid, empty result.
 */
data class PredictIkAutoTuning(
    val animatedSpeed: Double? = null,
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null,
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
    val leftPathLength: Double? = null,
    val rightPathLength: Double? = null,
    val sharedPathLength: Double? = null,
) {
    // Half of the shared path length, or null unless it is finite and positive.
    val sharedProbeDistance: Double?
        get() = sharedPathLength
            ?.div(2.0)
            ?.takeIf { it.isFinite() && it > 1.0e-4 }

    /**
     * Reuses the shared swing duration, which is the longer of the two sides' durations when both
     * are known.
     */
    val recoveryTimeSec: Double?
        get() = sharedSwingDurationSec
}

/**
 * Keys are held weakly, so an entry lives only while its animation is still referenced elsewhere.
 * The synchronized wrapper guards each get and put, but a lookup followed by a store is not
 * atomic.
 */
private val predictIkSwingDurationCache = Collections.synchronizedMap(WeakHashMap<OAnimation, PredictIkSwingDurations>())

/**
 * 直接根据当前动画与动作速度，推导 predictIK 的自动调校结果。
 */
fun resolvePredictIkAutoTuning(
    animation: OAnimation?,
    animatedSpeed: Double?,
    model: OModel? = null,
    leftLegChainBoneNames: List<String> = emptyList(),
    rightLegChainBoneNames: List<String> = emptyList(),
    leftFootBoneName: String? = null,
    rightFootBoneName: String? = null,
    curveSampleRate: Float = 60f,
): PredictIkAutoTuning {
    // A speed that is non-finite or not above 0.0001 becomes null, which drops the movement term
    // from every path length.
    val normalizedSpeed = animatedSpeed
        ?.takeIf { speed -> speed.isFinite() && speed > 0.0001 }
    val swingDurations = animation?.let { resolvePredictIkSwingDurations(it, curveSampleRate) }
    // Chain lengths are resolved even when the animation is null, so path lengths can rest on leg
    // length alone.
    val legChainLengths = resolvePredictIkLegChainLengths(
        model = model,
        leftLegChainBoneNames = leftLegChainBoneNames,
        rightLegChainBoneNames = rightLegChainBoneNames,
        leftFootBoneName = leftFootBoneName,
        rightFootBoneName = rightFootBoneName,
    )

    // Example: speed 4, swing duration 0.5 and leg length 1.2 give a path length of 4*0.5+1.2 =
    // 3.2, so sharedProbeDistance is 1.6.
    return PredictIkAutoTuning(
        animatedSpeed = normalizedSpeed,
        leftSwingDurationSec = swingDurations?.leftSwingDurationSec,
        rightSwingDurationSec = swingDurations?.rightSwingDurationSec,
        sharedSwingDurationSec = swingDurations?.sharedSwingDurationSec,
        leftLegChainBonesUsed = legChainLengths.leftLegChainBonesUsed,
        rightLegChainBonesUsed = legChainLengths.rightLegChainBonesUsed,
        leftLegChainLength = legChainLengths.leftLegChainLength,
        rightLegChainLength = legChainLengths.rightLegChainLength,
        sharedLegChainLength = legChainLengths.sharedLegChainLength,
        leftPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.leftSwingDurationSec,
            legChainLength = legChainLengths.leftLegChainLength,
        ),
        rightPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.rightSwingDurationSec,
            legChainLength = legChainLengths.rightLegChainLength,
        ),
        sharedPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.sharedSwingDurationSec,
            legChainLength = legChainLengths.sharedLegChainLength,
        ),
    )
}

private fun resolvePredictIkLegChainLengths(
    model: OModel?,
    leftLegChainBoneNames: List<String>,
    rightLegChainBoneNames: List<String>,
    leftFootBoneName: String?,
    rightFootBoneName: String?,
): PredictIkLegChainLengths {
    // Without a model no bone can be looked up, so no lengths or bone names are produced.
    if (model == null) {
        return PredictIkLegChainLengths()
    }

    val (leftLegChainLength, leftLegChainBonesUsed) =
        resolveLegChain(model, leftLegChainBoneNames, leftFootBoneName)
    val (rightLegChainLength, rightLegChainBonesUsed) =
        resolveLegChain(model, rightLegChainBoneNames, rightFootBoneName)
    // The shared length is the longer side, or null when neither side resolved.
    return PredictIkLegChainLengths(
        leftLegChainBonesUsed = leftLegChainBonesUsed,
        rightLegChainBonesUsed = rightLegChainBonesUsed,
        leftLegChainLength = leftLegChainLength,
        rightLegChainLength = rightLegChainLength,
        sharedLegChainLength = listOfNotNull(leftLegChainLength, rightLegChainLength).maxOrNull(),
    )
}

private fun resolveLegChain(
    model: OModel,
    chainBoneNames: List<String>,
    footBoneName: String?,
): Pair<Double?, List<String>> {
    // Names are trimmed, and blank entries are removed before lookup.
    val normalizedChainBoneNames = chainBoneNames
        .mapNotNull { boneName -> boneName.trim().takeIf(String::isNotBlank) }
    val explicitChainLength = resolveLegChainLength(
        model = model,
        chainBoneNames = normalizedChainBoneNames,
    )
    // An explicit chain that resolves always wins, and the foot-bone fallback runs only when it
    // does not.
    if (explicitChainLength != null) {
        return explicitChainLength to normalizedChainBoneNames
    }
    return resolveFallbackLegChain(
        model = model,
        footBoneName = footBoneName,
    )
}

private fun resolveLegChainLength(
    model: OModel,
    chainBoneNames: List<String>,
): Double? {
    // One bone has no segment between pivots, so at least two names are needed.
    if (chainBoneNames.size < 2) {
        return null
    }

    // The return inside the inline map exits resolveLegChainLength itself, so a single missing
    // bone voids the whole explicit chain.
    val chainBones = chainBoneNames.map { boneName ->
        model.getBone(boneName) ?: return null
    }
    var totalLength = 0.0
    var segmentCount = 0
    for (index in 0 until chainBones.lastIndex) {
        val segmentLength = distance(chainBones[index].pivot, chainBones[index + 1].pivot)
        // Coincident pivots are skipped. Example: pivots (0,0,0), (0,3,4) and (0,3,4) give
        // segments of 5 and 0, so the total is 5.
        if (segmentLength.isFinite() && segmentLength > 0.0001) {
            totalLength += segmentLength
            segmentCount++
        }
    }
    return totalLength.takeIf { segmentCount > 0 && it.isFinite() && it > 0.0001 }
}

private fun resolveFallbackLegChain(
    model: OModel,
    footBoneName: String?,
): Pair<Double?, List<String>> {
    // Without a foot name the result is a null length with no bone names.
    if (footBoneName.isNullOrBlank()) {
        return null to emptyList()
    }

    val foot = model.getBone(footBoneName.trim()) ?: return null to emptyList()
    var bone: OBone = foot
    var parent: OBone? = bone.parent
    var totalLength = 0.0
    var segmentCount = 0
    val chainBoneNames = mutableListOf(bone.name)
    // Walks up from the foot and stops after two segments with real length. Zero-length links are
    // passed over and do not count. Example: pivots at y=0, 4 and 9 give 4+5 = 9.
    while (parent != null && segmentCount < 2) {
        val segmentLength = distance(bone.pivot, parent.pivot)
        if (segmentLength.isFinite() && segmentLength > 0.0001) {
            totalLength += segmentLength
            segmentCount++
            chainBoneNames += parent.name
        }
        bone = parent
        parent = parent.parent
    }
    // The list is reversed so it runs from the topmost bone down to the foot. A foot without a
    // parent yields a null length but still lists the foot's name.
    return totalLength.takeIf { it.isFinite() && it > 0.0001 } to chainBoneNames.asReversed()
}

private fun distance(a: Vec3, b: Vec3): Double {
    val dx = a.x - b.x
    val dy = a.y - b.y
    val dz = a.z - b.z
    return sqrt(dx * dx + dy * dy + dz * dz)
}

/**
 * Each side prefers its curve peak and falls back to its marker-derived duration. The shared value
 * is the maximum of the two sides.
 */
private fun resolvePredictIkSwingDurations(
    animation: OAnimation,
    curveSampleRate: Float,
): PredictIkSwingDurations {
    // Only the default rate is cached, because results at other rates would differ and would
    // otherwise overwrite the cached entry.
    if (curveSampleRate == 60f) {
        predictIkSwingDurationCache[animation]?.let { return it }
    }
    val leftCurvePeak = resolveCurvePeakSeconds(
        animation,
        "_curve.${NextStepTimeCurveProvider.leftCurveName}",
        curveSampleRate,
    )
    val rightCurvePeak = resolveCurvePeakSeconds(
        animation,
        "_curve.${NextStepTimeCurveProvider.rightCurveName}",
        curveSampleRate,
    )
    // For the left swing, right-foot-down markers act as the planted times and left-foot-down
    // markers end the swing. The next call mirrors this.
    val leftMarkerDuration = resolveMarkerSwingDurationSec(
        animation,
        NextStepTimeCurveProvider.leftFootDownMarkerName,
        NextStepTimeCurveProvider.rightFootDownMarkerName,
    )
    val rightMarkerDuration = resolveMarkerSwingDurationSec(
        animation,
        NextStepTimeCurveProvider.rightFootDownMarkerName,
        NextStepTimeCurveProvider.leftFootDownMarkerName,
    )
    val resolved = PredictIkSwingDurations(
        leftSwingDurationSec = leftCurvePeak ?: leftMarkerDuration,
        rightSwingDurationSec = rightCurvePeak ?: rightMarkerDuration,
        sharedSwingDurationSec = listOfNotNull(
            leftCurvePeak ?: leftMarkerDuration,
            rightCurvePeak ?: rightMarkerDuration,
        ).maxOrNull(),
    )
    if (curveSampleRate == 60f) {
        predictIkSwingDurationCache[animation] = resolved
    }
    return resolved
}

private fun resolveCurvePeakSeconds(
    animation: OAnimation,
    curveBoneName: String,
    curveSampleRate: Float,
): Double? {
    // The curve lives on a bone named "_curve." plus the curve name. Its scale channel carries the
    // curve values.
    val curveBone = animation.bones[curveBoneName] ?: return null
    if (curveBone.scale.isEmpty()) {
        return null
    }

    val animationLength = resolveAnimationLength(animation)
    if (animationLength <= 0.0001f) {
        return null
    }

    // A non-finite or near-zero rate falls back to 60 samples per second.
    val sampleRate = curveSampleRate
        .takeIf { it.isFinite() && it > 0.001f }
        ?: 60f
    // The step is capped at the clip length. A clip shorter than one step is therefore sampled
    // only at 0 and at its end.
    val sampleStepSec = (1f / sampleRate).coerceAtMost(animationLength)
    val sampleTimes = LinkedHashSet<Float>()
    var sampleTime = 0f
    // The grid stops just short of the end, which is then added exactly on the next line.
    while (sampleTime < animationLength - 0.000001f) {
        sampleTimes += sampleTime
        sampleTime += sampleStepSec
    }
    sampleTimes += animationLength
    // Keyframe times are added so peaks that fall between grid steps are not missed. The set drops
    // exact duplicate times.
    sampleTimes += curveBone.scale.keys.map { it.coerceIn(0f, animationLength) }

    val resolver = OfflineResolver()
    var peakSeconds = Double.NEGATIVE_INFINITY
    sampleTimes.sorted().forEach { timeSec ->
        val sampled = KeyframeSampler.sample(curveBone.scale, timeSec, resolver, Vector3f())
        // The x component of the sampled scale is read as remaining seconds, and the largest
        // finite value seen becomes the peak.
        val remainingSec = sampled.x.toDouble()
        if (remainingSec.isFinite()) {
            peakSeconds = maxOf(peakSeconds, remainingSec)
        }
    }

    // The peak stays null unless some finite sample exceeds 0.0001.
    return peakSeconds.takeIf { it.isFinite() && it > 0.0001 }
}

/**
 * 由落脚标记推算摆动时长：取支撑脚每次落地到摆动脚下一次落地之间的最长间隔。
 */
private fun resolveMarkerSwingDurationSec(
    animation: OAnimation,
    swingFootMarkerName: String,
    plantedFootMarkerName: String,
): Double? {
    val markers = animation.syncMarkers
    if (markers.isEmpty()) {
        return null
    }

    // Marker names match case-insensitively, and both time lists are sorted ascending.
    val plantedTimes = markers
        .asSequence()
        .filter { marker -> marker.markerName.equals(plantedFootMarkerName, ignoreCase = true) }
        .map(AnimSyncMarker::time)
        .sorted()
        .toList()
    val swingTimes = markers
        .asSequence()
        .filter { marker -> marker.markerName.equals(swingFootMarkerName, ignoreCase = true) }
        .map(AnimSyncMarker::time)
        .sorted()
        .toList()
    if (plantedTimes.isEmpty() || swingTimes.isEmpty()) {
        return null
    }

    val animationLength = resolveAnimationLength(animation)
    // Clips that neither loop nor play once defer to the provider's global loop assumption.
    val isLooping = when (animation.loop) {
        Loop.TRUE -> true
        Loop.ONCE -> false
        else -> NextStepTimeCurveProvider.assumeLoop
    }

    // Pairs each planted marker with the first swing marker after it, and the longest gap wins.
    return plantedTimes.mapNotNull { plantedTime ->
        val nextSwingTime = swingTimes.firstOrNull { it > plantedTime + 0.000001f }
        when {
            nextSwingTime != null -> nextSwingTime - plantedTime
            // With no later swing marker, a looping clip wraps around. Example: length 1.0,
            // planted at 0.8 and first swing at 0.7 give 0.2+0.7 = 0.9. A zero length never wraps.
            isLooping && animationLength > plantedTime + 0.000001f -> {
                animationLength - plantedTime + swingTimes.first()
            }
            else -> null
        }
    }.filter { duration ->
        duration.isFinite() && duration > 0.0001f
    }.maxOrNull()?.toDouble()
}

/**
 * Falls back from the declared length to the latest positive scale key in any bone, then to the
 * latest marker time, and finally to 0.
 */
private fun resolveAnimationLength(animation: OAnimation): Float {
    return animation.animationLength
        .takeIf { it.isFinite() && it > 0.0001f }
        ?: animation.bones.values
            .asSequence()
            .flatMap { bone -> bone.scale.keys.asSequence() }
            .filter { it.isFinite() && it > 0.0001f }
            .maxOrNull()
        ?: animation.syncMarkers
            .asSequence()
            .map(AnimSyncMarker::time)
            .filter { it.isFinite() && it > 0.0001f }
            .maxOrNull()
        ?: 0f
}

private fun resolveMovementContribution(
    normalizedSpeed: Double?,
    durationSec: Double?,
): Double? {
    if (normalizedSpeed == null || durationSec == null) {
        return null
    }
    // Distance covered during one swing, for example 4 units/s for 0.5 s gives 2.
    return (normalizedSpeed * durationSec)
        .takeIf { it.isFinite() && it > 0.0001 }
}

private fun resolvePathLength(
    normalizedSpeed: Double?,
    durationSec: Double?,
    legChainLength: Double?,
): Double? {
    val movementContribution = resolveMovementContribution(
        normalizedSpeed = normalizedSpeed,
        durationSec = durationSec,
    )
    val legContribution = legChainLength
        ?.takeIf { it.isFinite() && it > 0.0001 }

    // Either term may be missing. The sum of whatever remains is returned, or null when both are
    // absent or the total is not positive.
    return listOfNotNull(movementContribution, legContribution)
        .sum()
        .takeIf { it.isFinite() && it > 0.0001 }
}
