/*
 * Builds distance curves for an animation: cumulative horizontal path length of the root bone, or
 * cumulative yaw turned, sampled at evenly spaced times from 0 to the animation length. Both
 * public entry points validate the length and then get a sample count from resolveSampleCount.
 * They reject any sampled track holding an entity-dependent Molang expression before sampling it.
 * When a model is given, the root's world transform comes from its whole parent chain through
 * IKSpaceSolver; otherwise only the root bone's own track is read. Every failure logs a warning
 * and returns null instead of a partial curve.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.animation.anim.sample.KeyframeSampler
import cn.tallenia.spark_core.animation.anim.sample.KeyframeValueResolver
import cn.tallenia.spark_core.animation.anim.sample.OfflineResolver
import cn.tallenia.spark_core.animation.anim.sample.isEntityIndependent
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurve
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceSample
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.util.math.toEuler
import cn.tallenia.spark_core.util.math.toVec3

import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kotlin.math.abs
import kotlin.math.sqrt

object DistanceCurveExtractor {
    private val logger: Logger = LoggerFactory.getLogger(DistanceCurveExtractor::class.java)

    /**
     * Joined with a curve name to form a key in animation.bones, so a curve is stored as a
     * pseudo-bone track.
     */
    private const val CURVE_BONE_PREFIX = "_curve."
    /**
     * Looked up before the legacy name, so when an animation has both tracks this one wins.
     */
    private const val ROTATION_YAW_SPEED_CURVE = "spark_rotation_yaw_speed"
    private const val LEGACY_ROTATION_YAW_SPEED_CURVE = "spark:rotation_yaw_speed"

    /**
     * Shared by every sample call in this object; the entity-independence checks run before
     * sampling, so it only receives tracks that passed isEntityIndependent.
     */
    private val offlineResolver: KeyframeValueResolver = OfflineResolver()
    /**
     * At the default 30 samples per second this rejects animations longer than roughly 136 seconds
     * (4096 / 30).
     */
    private const val MAX_SAMPLE_COUNT = 4096

    /**
     * Returns a LINEAR_TRANSLATION curve whose sample distances never decrease and whose
     * totalDistance equals the last sample's distance; Y movement is ignored.
     */
    fun extractLinear(
        animation: OAnimation,
        animationName: String = "unknown",
        rootBoneName: String = "root",
        sampleRate: Float = 30f,
        model: OModel? = null
    ): DistanceCurve? {
        val animLength = animation.animationLength
        // A NaN length passes this test, because NaN <= 0 is false, and is then rejected by
        // resolveSampleCount.
        if (animLength <= 0f) {
            logger.warn("动画长度为 0，返回 null")
            return null
        }

        val sampleCount = resolveSampleCount(
            animationName = animationName,
            animLength = animLength,
            sampleRate = sampleRate
        ) ?: return null

        // With a model, the bone name is resolved through findBoneName, falling back to the raw
        // name, and the distance is measured on the root's global position rather than its local
        // track.
        if (model != null) {
            val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
            val rootBone = model.getBone(resolvedRootBoneName)
            if (rootBone == null) {
                logger.warn("模型不包含 root bone '$resolvedRootBoneName'，返回 null")
                return null
            }
            // Only position tracks are checked along the chain, because this curve reads only the
            // global position.
            if (!checkEntityIndependenceForChain(
                    animation = animation,
                    animationName = animationName,
                    rootBone = rootBone,
                    checkPosition = true,
                    checkRotation = false
                )
            ) {
                return null
            }

            val samples = mutableListOf<DistanceSample>()
            var prevX = 0.0
            var prevZ = 0.0
            var cumulativeDistance = 0.0
            var initialized = false

            for (i in 0 until sampleCount) {
                // Because sampleCount is at least 2, the first sample lands at 0 and the last
                // lands exactly on animLength; e.g. length 1 s at 30 samples gives steps of 1/29
                // s.
                val time = (i.toFloat() / (sampleCount - 1)) * animLength
                val rootTransform = sampleRootTransformAt(
                    animation = animation,
                    model = model,
                    rootBoneName = resolvedRootBoneName,
                    time = time
                ) ?: return null
                val x = rootTransform.position.x.toDouble()
                val z = rootTransform.position.z.toDouble()

                // The first sample stays at 0, and each later one adds the straight XZ step; e.g.
                // (0,0) to (3,4) adds 5. Going out and back adds both legs, so this is path
                // length, not net displacement.
                if (initialized) {
                    val dx = x - prevX
                    val dz = z - prevZ
                    val delta = sqrt(dx * dx + dz * dz)
                    cumulativeDistance += delta
                }
                samples.add(DistanceSample(time = time, distance = cumulativeDistance.toFloat()))

                prevX = x
                prevZ = z
                initialized = true
            }

            return DistanceCurve(
                type = DistanceCurveType.LINEAR_TRANSLATION,
                samples = samples,
                animationLength = animLength,
                totalDistance = cumulativeDistance.toFloat()
            )
        }

        // Without a model the raw rootBoneName is used as given, with no findBoneName resolution,
        // and parent bones are ignored.
        val rootBoneAnim = animation.bones[rootBoneName]
        if (rootBoneAnim == null) {
            logger.warn("动画不包含 root bone '$rootBoneName'，返回 null")
            return null
        }

        if (!checkEntityIndependence(rootBoneAnim.position, animationName)) {
            return null
        }

        val samples = mutableListOf<DistanceSample>()
        var prevX = 0f
        var prevZ = 0f
        var cumulativeDistance = 0f
        var initialized = false

        for (i in 0 until sampleCount) {
            val time = (i.toFloat() / (sampleCount - 1)) * animLength
            val rawPos = KeyframeSampler.sample(rootBoneAnim.position, time, offlineResolver, Vector3f())
            // x and z are read after applyPositionTransform, so distances are measured in the
            // space that transform yields.
            val pos = KeyframeSampler.applyPositionTransform(rawPos)
            val x = pos.x
            val z = pos.z

            if (initialized) {
                val dx = x - prevX
                val dz = z - prevZ
                val delta = sqrt(dx * dx + dz * dz)
                cumulativeDistance += delta
            }
            samples.add(DistanceSample(time = time, distance = cumulativeDistance))

            prevX = x
            prevZ = z
            initialized = true
        }

        return DistanceCurve(
            type = DistanceCurveType.LINEAR_TRANSLATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = cumulativeDistance
        )
    }

    /**
     * Prefers a dedicated yaw-speed curve track; only when neither curve name exists does it
     * measure the root bone's rotation.
     */
    fun extractAngular(
        animation: OAnimation,
        animationName: String = "unknown",
        rootBoneName: String = "root",
        sampleRate: Float = 30f,
        model: OModel? = null
    ): DistanceCurve? {
        val animLength = animation.animationLength
        if (animLength <= 0f) {
            logger.warn("动画长度为 0，返回 null")
            return null
        }

        val curveBoneAnim = animation.bones["$CURVE_BONE_PREFIX$ROTATION_YAW_SPEED_CURVE"]
            ?: animation.bones["$CURVE_BONE_PREFIX$LEGACY_ROTATION_YAW_SPEED_CURVE"]
        if (curveBoneAnim != null) {
            // The curve path ignores rootBoneName and model entirely.
            return extractAngularFromYawSpeedCurve(animationName, curveBoneAnim, animLength, sampleRate)
        }

        return extractAngularFromRootRotation(animation, animationName, rootBoneName, animLength, sampleRate, model)
    }

    private fun extractAngularFromYawSpeedCurve(
        animationName: String,
        curveBoneAnim: OBoneAnimation,
        animLength: Float,
        sampleRate: Float
    ): DistanceCurve? {
        val sampleCount = resolveSampleCount(
            animationName = animationName,
            animLength = animLength,
            sampleRate = sampleRate
        ) ?: return null

        // Only the scale track is checked, because only its x component is sampled below.
        if (!checkEntityIndependence(curveBoneAnim.scale, animationName)) {
            return null
        }

        val samples = mutableListOf<DistanceSample>()
        var cumulativeAngle = 0f
        var prevTime = 0f

        for (i in 0 until sampleCount) {
            val time = (i.toFloat() / (sampleCount - 1)) * animLength
            // The yaw speed is stored in the scale track's x channel; Vector3f(1f) is passed here
            // as it is for scale in sampleRootTransformAt.
            val scaleVec = KeyframeSampler.sample(curveBoneAnim.scale, time, offlineResolver, Vector3f(1f))
            val yawSpeed = scaleVec.x

            // Each step multiplies the speed at sample i by the interval ending there; e.g. speed
            // 90 over dt 0.1 adds 9. The sum is signed and abs is applied only on output, so
            // opposite turns cancel and stored distances can fall. The root-rotation path instead
            // adds the absolute value of each step.
            if (i > 0) {
                val dt = time - prevTime
                cumulativeAngle += yawSpeed * dt
            }
            samples.add(DistanceSample(time = time, distance = abs(cumulativeAngle)))
            prevTime = time
        }

        return DistanceCurve(
            type = DistanceCurveType.ANGULAR_ROTATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = abs(cumulativeAngle)
        )
    }

    /**
     * Measures total turning as the sum of absolute yaw steps, so distances never decrease.
     */
    private fun extractAngularFromRootRotation(
        animation: OAnimation,
        animationName: String,
        rootBoneName: String,
        animLength: Float,
        sampleRate: Float,
        model: OModel? = null
    ): DistanceCurve? {
        val sampleCount = resolveSampleCount(
            animationName = animationName,
            animLength = animLength,
            sampleRate = sampleRate
        ) ?: return null

        if (model != null) {
            val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
            val rootBone = model.getBone(resolvedRootBoneName)
            if (rootBone == null) {
                logger.warn("模型不包含 root bone '$resolvedRootBoneName'，返回 null")
                return null
            }
            // Only rotation tracks are checked along the chain, because only yaw is read.
            if (!checkEntityIndependenceForChain(
                    animation = animation,
                    animationName = animationName,
                    rootBone = rootBone,
                    checkPosition = false,
                    checkRotation = true
                )
            ) {
                return null
            }

            val samples = mutableListOf<DistanceSample>()
            var prevYaw = 0.0
            var cumulativeAngle = 0.0
            var initialized = false

            for (i in 0 until sampleCount) {
                val time = (i.toFloat() / (sampleCount - 1)) * animLength
                val rootTransform = sampleRootTransformAt(
                    animation = animation,
                    model = model,
                    rootBoneName = resolvedRootBoneName,
                    time = time
                ) ?: return null
                // Math.toDegrees treats rotation.y as radians.
                val yaw = Math.toDegrees(rootTransform.rotation.y)

                if (initialized) {
                    // Each step is wrapped into [-180, 180] so crossing the ±180 seam counts the
                    // short way; e.g. 170 to -170 gives -340, wrapped to 20, adding 20 rather than
                    // 340.
                    var deltaYaw = yaw - prevYaw
                    while (deltaYaw > 180.0) deltaYaw -= 360.0
                    while (deltaYaw < -180.0) deltaYaw += 360.0
                    cumulativeAngle += abs(deltaYaw)
                }
                samples.add(DistanceSample(time = time, distance = cumulativeAngle.toFloat()))

                prevYaw = yaw
                initialized = true
            }

            return DistanceCurve(
                type = DistanceCurveType.ANGULAR_ROTATION,
                samples = samples,
                animationLength = animLength,
                totalDistance = cumulativeAngle.toFloat()
            )
        }

        // Fallback reads only the root's local rotation track, with the same wrapping and degree
        // conversion as the model branch.
        val rootBoneAnim = animation.bones[rootBoneName]
        if (rootBoneAnim == null) {
            logger.warn("动画不包含 root bone '$rootBoneName'，返回 null")
            return null
        }

        if (!checkEntityIndependence(rootBoneAnim.rotation, animationName)) {
            return null
        }

        val samples = mutableListOf<DistanceSample>()
        var prevYaw = 0f
        var cumulativeAngle = 0f
        var initialized = false

        for (i in 0 until sampleCount) {
            val time = (i.toFloat() / (sampleCount - 1)) * animLength
            val rawRot = KeyframeSampler.sample(rootBoneAnim.rotation, time, offlineResolver, Vector3f())
            val rot = KeyframeSampler.applyRotationTransform(rawRot)
            // As in the model branch, rot.y is converted as radians.
            val yaw = Math.toDegrees(rot.y.toDouble()).toFloat()

            if (initialized) {
                var deltaYaw = yaw - prevYaw
                while (deltaYaw > 180f) deltaYaw -= 360f
                while (deltaYaw < -180f) deltaYaw += 360f
                cumulativeAngle += abs(deltaYaw)
            }
            samples.add(DistanceSample(time = time, distance = cumulativeAngle))

            prevYaw = yaw
            initialized = true
        }

        return DistanceCurve(
            type = DistanceCurveType.ANGULAR_ROTATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = cumulativeAngle
        )
    }

    /**
     * Builds a pose holding only the root bone and its ancestors, each sampled at the given time.
     * It then asks IKSpaceSolver for the root's global transform. Returns null on a parent-chain
     * cycle, an unknown bone, or a null result from the solver.
     */
    private fun sampleRootTransformAt(
        animation: OAnimation,
        model: OModel,
        rootBoneName: String,
        time: Float
    ): KeyAnimData? {
        val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
        val rootBone = model.getBone(resolvedRootBoneName) ?: return null

        val transforms = mutableMapOf<String, KeyAnimData>()
        val visited = mutableSetOf<String>()
        var current: OBone? = rootBone

        while (current != null) {
            // The visited set stops a cyclic parent chain, which would otherwise make this loop
            // run forever.
            if (!visited.add(current.name)) {
                logger.warn(
                    "模型骨骼父链存在循环，root bone '$resolvedRootBoneName'，循环骨骼 '${current.name}'，返回 null"
                )
                return null
            }

            val boneAnim = animation.bones[current.name]
            // A bone in the chain with no track in this animation gets a default KeyAnimData().
            transforms[current.name] = if (boneAnim != null) {
                val rawPos = KeyframeSampler.sample(boneAnim.position, time, offlineResolver, Vector3f())
                val rawRot = KeyframeSampler.sample(boneAnim.rotation, time, offlineResolver, Vector3f())
                // Scale is stored raw, while position and rotation go through their
                // apply*Transform calls first.
                val rawScale = KeyframeSampler.sample(boneAnim.scale, time, offlineResolver, Vector3f(1f))

                val pos = KeyframeSampler.applyPositionTransform(rawPos)
                val rot = KeyframeSampler.applyRotationTransform(rawRot)

                KeyAnimData(
                    pos.toVec3(),
                    rot.toVec3(),
                    Vec3(rawScale.x.toDouble(), rawScale.y.toDouble(), rawScale.z.toDouble())
                )
            } else {
                KeyAnimData()
            }

            current = current.parent
        }

        val pose = PoseData(boneTransforms = transforms)
        // A fresh cache is created on every call, so nothing is reused between samples of the same
        // curve.
        val cache: LinkedHashMap<String, Matrix4f> = linkedMapOf()
        val global = IKSpaceSolver.computeGlobalTransform(
            pose,
            resolvedRootBoneName,
            model,
            cache
        ) ?: return null

        // The global rotation is converted to Euler angles, and callers read its y component as
        // yaw.
        val rotEuler = global.rotation.toEuler()

        return KeyAnimData(
            global.pivotPosition,
            rotEuler.toVec3(),
            global.scale
        )
    }

    /**
     * Walks the same root-to-ancestor chain that sampleRootTransformAt samples, checking only the
     * requested track kinds. Bones without a track are skipped. Returns false on the first
     * entity-dependent track or on a cycle.
     */
    private fun checkEntityIndependenceForChain(
        animation: OAnimation,
        animationName: String,
        rootBone: OBone,
        checkPosition: Boolean,
        checkRotation: Boolean
    ): Boolean {
        val visited = mutableSetOf<String>()
        var current: OBone? = rootBone

        while (current != null) {
            if (!visited.add(current.name)) {
                logger.warn(
                    "模型骨骼父链存在循环，root bone '${rootBone.name}'，循环骨骼 '${current.name}'，" +
                        "Distance Matching disabled for animation '$animationName'."
                )
                return false
            }

            val boneAnim = animation.bones[current.name]
            if (boneAnim != null) {
                if (checkPosition && !checkEntityIndependence(boneAnim.position, animationName)) return false
                if (checkRotation && !checkEntityIndependence(boneAnim.rotation, animationName)) return false
            }

            current = current.parent
        }

        return true
    }

    /**
     * Returns the number of evenly spaced samples, or null when the curve must be skipped.
     */
    private fun resolveSampleCount(
        animationName: String,
        animLength: Float,
        sampleRate: Float
    ): Int? {
        // Callers have already rejected lengths of zero or below, so this catches non-finite
        // values and a non-positive rate.
        if (!animLength.isFinite() || !sampleRate.isFinite() || sampleRate <= 0f) {
            logger.warn(
                "Animation '$animationName' has invalid length/sampleRate ($animLength/$sampleRate), Distance Matching disabled."
            )
            return null
        }

        // toInt truncates, and the floor of 2 keeps sampleCount - 1 nonzero in the time formula;
        // e.g. 2.5 s at 30 gives 75 samples, while 0.02 s at 30 gives 0.6, then 0, then 2.
        val rawSampleCount = (animLength * sampleRate).toInt().coerceAtLeast(2)
        if (rawSampleCount > MAX_SAMPLE_COUNT) {
            logger.warn(
                "Animation '$animationName' needs $rawSampleCount distance-curve samples " +
                    "(length=$animLength, sampleRate=$sampleRate), exceeding max $MAX_SAMPLE_COUNT. " +
                    "Distance Matching disabled for this animation."
            )
            return null
        }

        return rawSampleCount
    }

    /**
     * Checks all six expressions (pre and post x, y, z) of every keyframe and stops at the first
     * one that fails isEntityIndependent. An empty track passes.
     */
    private fun checkEntityIndependence(
        keyframes: LinkedHashMap<Float, OKeyFrame>,
        animationName: String
    ): Boolean {
        for ((_, frame) in keyframes) {
            for (expr in listOf<JSMolangValue>(
                frame.pre.x, frame.pre.y, frame.pre.z,
                frame.post.x, frame.post.y, frame.post.z
            )) {
                if (!isEntityIndependent(expr)) {
                    logger.warn(
                        "Animation '$animationName' contains entity-dependent expression '$expr' in RootMotion track, " +
                            "Distance Matching disabled for this animation."
                    )
                    return false
                }
            }
        }
        return true
    }
}
