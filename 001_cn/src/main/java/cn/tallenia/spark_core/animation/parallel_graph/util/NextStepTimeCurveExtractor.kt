/*
 * Samples one foot bone's global transform over an animation, marks each sample as planted or
 * airborne, and reports how many seconds remain until the next planting. extract drives the
 * pipeline: buildSampleTimes makes a strictly increasing time grid, and sampleGlobalTransformAt
 * resolves the bone's world transform at each time. computeLockStates then applies speed
 * hysteresis to get plant flags, and computeNextStepTimeSeconds turns those flags into remaining
 * times. The object shares a single offline keyframe resolver across all calls, and the matrix
 * cache passed in is cleared before every solve.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.anim.sample.KeyframeSampler
import cn.tallenia.spark_core.animation.anim.sample.KeyframeValueResolver
import cn.tallenia.spark_core.animation.anim.sample.OfflineResolver
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.util.math.toEuler
import cn.tallenia.spark_core.util.math.toVec3
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaterniond
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.max

/**
 * 离线预处理工具：
 * 1) 按 sampleRate 采样
 * 2) 在一帧中按移动速度 + 角速度判定 locked（true=stance，false=air）
 * 3) 提取每个离地帧“距离下一次着地帧”的时间（秒）
 *
 * 说明：
 * - 这个输出是“下一次着地帧剩余时间”，单位直接是秒。
 * - 着地帧为 0，离地帧为“到下一次着地的时间”。
 */
object NextStepTimeCurveExtractor {

    /**
     * Lock thresholds sit below unlock thresholds, which gives the hysteresis. Speeds are position
     * change divided by sample spacing, in seconds. Angular thresholds are in degrees per second
     * and are converted to radians before use. assumeLoop applies only when the animation's loop
     * is neither TRUE nor ONCE.
     */
    data class Config(
        val sampleRate: Float = 60f,
        val lockSpeed: Float = 0.06f,
        val unlockSpeed: Float = 0.12f,
        val lockAngularSpeedDeg: Float = 18f,
        val unlockAngularSpeedDeg: Float = 36f,
        val stableFramesRequired: Int = 2,
        val assumeLoop: Boolean = true
    )

    data class Sample(
        val timeSec: Float,
        val secondsRemaining: Float
    )

    fun extract(
        animation: OAnimation,
        model: OModel,
        footBoneName: String,
        config: Config = Config()
    ): List<Sample> {
        val animLength = animation.animationLength
        /**
         * A zero or negative length returns an empty list before sampleRate is validated.
         */
        if (animLength <= 0f) return emptyList()
        require(config.sampleRate > 0f) { "sampleRate must be > 0" }

        val times = buildSampleTimes(animLength, config.sampleRate)
        if (times.isEmpty()) return emptyList()
        val positions = ArrayList<Vec3>(times.size)
        val rotations = ArrayList<Quaterniond>(times.size)
        /**
         * An unknown bone name throws instead of producing samples.
         */
        val targetBone = model.getBone(footBoneName)
            ?: throw IllegalArgumentException("Model has no bone '$footBoneName'")
        val globalCache = LinkedHashMap<String, Matrix4f>()

        for (time in times) {
            val global = sampleGlobalTransformAt(animation, model, targetBone, time, globalCache)
            positions += global.position
            // Orientations are stored as quaternions so the angle between consecutive samples can
            // be measured directly.
            rotations += eulerRadToQuaternion(global.rotation)
        }

        val locked = computeLockStates(
            times = times,
            positions = positions,
            rotations = rotations,
            config = config
        )

        val loop = when (animation.loop) {
            Loop.TRUE -> true
            Loop.ONCE -> false
            else -> config.assumeLoop
        }
        val remaining = computeNextStepTimeSeconds(
            times = times,
            locked = locked,
            animLength = animLength,
            loop = loop
        )

        return times.indices.map { idx ->
            Sample(timeSec = times[idx], secondsRemaining = remaining[idx])
        }
    }

    private val offlineResolver: KeyframeValueResolver = OfflineResolver()

    internal fun buildSampleTimes(animLength: Float, sampleRate: Float): FloatArray {
        // With length 1.0 and rate 60, count is 60 and the grid has 61 points from 0 to 1. With
        // length 0.51, count is ceil(30.6) = 31, and the last point, 31/60 ≈ 0.517, is clamped to
        // 0.51.
        val count = ceil(animLength * sampleRate).toInt()
        if (count <= 0) return floatArrayOf(0f)

        val times = FloatArray(count + 1)
        for (i in 0..count) {
            val t = (i / sampleRate).coerceAtMost(animLength)
            times[i] = t
        }

        // 去重并保证严格递增（避免因浮点误差出现重复时间点）
        var writeIndex = 1
        for (readIndex in 1 until times.size) {
            // Each value is compared to the last kept value with a 1e-6 tolerance. Clamped or
            // nearly equal times are dropped, and index 0 is always kept.
            if (times[readIndex] > times[writeIndex - 1] + 1e-6f) {
                times[writeIndex] = times[readIndex]
                writeIndex++
            }
        }
        return times.copyOf(writeIndex)
    }

    /**
     * 提取离地帧“距离下一次着地帧”的时间。
     *
     * 逻辑：
     * - 着地帧：0
     * - 离地帧：（下一次着地时间 - 当前时间）
     * - 若是 loop 且本轮后面没有着地帧，则回环到下一轮第一次着地帧
     *
     * @param times 采样时间(秒)，必须按时间递增
     * @param locked 每帧着地标记，true=stance，false=air
     * @param animLength 动画总时长(秒)
     * @param loop 是否按 loop 处理
     */
    internal fun computeNextStepTimeSeconds(
        times: FloatArray,
        locked: BooleanArray,
        animLength: Float,
        loop: Boolean
    ): FloatArray {
        // Both arrays must line up index for index.
        require(times.size == locked.size) { "times and locked must have same length" }
        if (times.isEmpty()) return FloatArray(0)

        // 收集“空中 -> 着地”的着地帧索引（落地瞬间）
        val plantIndices = IntArray(times.size)
        var plantCount = 0
        for (i in times.indices) {
            // At index 0, prev equals curr, so the first sample is never detected as an
            // air-to-ground transition here.
            val prev = if (i == 0) locked[0] else locked[i - 1]
            val curr = locked[i]
            if (!prev && curr) {
                plantIndices[plantCount++] = i
            }
        }

        // 若首帧就是着地且前面没有空中帧，视为一次“落地起点”
        if (locked[0] && (plantCount == 0 || plantIndices[0] != 0)) {
            for (i in plantCount downTo 1) {
                plantIndices[i] = plantIndices[i - 1]
            }
            plantIndices[0] = 0
            plantCount++
        }

        val remaining = FloatArray(times.size)
        // If the foot never plants, every value stays 0.
        if (plantCount == 0) return remaining

        var nextPlantPtr = 0
        for (i in times.indices) {
            if (locked[i]) {
                remaining[i] = 0f
                continue
            }

            // i only grows, so the pointer only moves forward and the whole pass is linear.
            while (nextPlantPtr < plantCount && plantIndices[nextPlantPtr] <= i) {
                nextPlantPtr++
            }

            if (nextPlantPtr < plantCount) {
                val t = times[plantIndices[nextPlantPtr]] - times[i]
                remaining[i] = max(0f, t)
            } else if (loop) {
                val first = times[plantIndices[0]]
                val t = (animLength - times[i]) + first
                remaining[i] = max(0f, t)
            } else {
                // A non-looping clip with no plant after this sample reports 0.
                remaining[i] = 0f
            }
        }
        return remaining
    }

    // 带滞回的着地判定：状态切换需连续 stableFramesRequired 帧满足条件
    private fun computeLockStates(
        times: FloatArray,
        positions: List<Vec3>,
        rotations: List<Quaterniond>,
        config: Config
    ): BooleanArray {
        val locked = BooleanArray(times.size)
        // A single sample cannot yield a speed, so it is treated as planted.
        if (times.size == 1) {
            locked[0] = true
            return locked
        }

        val lockAngularRad = Math.toRadians(config.lockAngularSpeedDeg.toDouble()).toFloat()
        val unlockAngularRad = Math.toRadians(config.unlockAngularSpeedDeg.toDouble()).toFloat()

        // The state starts unlocked. With the default of 2, a motionless foot reads false at
        // sample 0 and true from sample 1.
        var lockedState = false
        var candidate: Boolean? = null
        var candidateCount = 0

        for (i in times.indices) {
            // The first sample uses a forward difference with its neighbour. Every other sample
            // uses a backward difference.
            val dt = if (i == 0) times[1] - times[0] else times[i] - times[i - 1]
            // Clamping dt keeps coincident times from dividing by zero.
            val safeDt = max(1e-6f, dt)

            val speed = if (i == 0) {
                (positions[1].subtract(positions[0]).length() / safeDt).toFloat()
            } else {
                (positions[i].subtract(positions[i - 1]).length() / safeDt).toFloat()
            }

            val angularSpeed = if (i == 0) {
                quaternionAngle(rotations[0], rotations[1]) / safeDt
            } else {
                quaternionAngle(rotations[i - 1], rotations[i]) / safeDt
            }

            val desired = if (lockedState) {
                // Leaving the planted state needs only one speed above its unlock limit. Entering
                // it needs both speeds below their lock limits.
                !(speed > config.unlockSpeed || angularSpeed > unlockAngularRad)
            } else {
                speed < config.lockSpeed && angularSpeed < lockAngularRad
            }

            // Any sample that agrees with the current state resets the pending streak, so the
            // switching samples must be consecutive.
            if (desired == lockedState) {
                candidate = null
                candidateCount = 0
            } else {
                if (candidate == desired) {
                    candidateCount++
                } else {
                    candidate = desired
                    candidateCount = 1
                }

                // A stableFramesRequired below 1 behaves as 1.
                if (candidateCount >= max(1, config.stableFramesRequired)) {
                    lockedState = desired
                    candidate = null
                    candidateCount = 0
                }
            }

            locked[i] = lockedState
        }

        return locked
    }

    private fun sampleGlobalTransformAt(
        animation: OAnimation,
        model: OModel,
        targetBone: OBone,
        time: Float,
        globalCache: MutableMap<String, Matrix4f>
    ): KeyAnimData {
        // Walks from the target bone up through its parents, so the pose holds only this chain.
        // Bones with no track get a default KeyAnimData.
        val chainTransforms = LinkedHashMap<String, KeyAnimData>()
        var cursor: OBone? = targetBone
        while (cursor != null) {
            val boneAnim: OBoneAnimation? = animation.bones[cursor.name]
            val keyData = if (boneAnim == null) {
                KeyAnimData()
            } else {
                val rawPos = KeyframeSampler.sample(
                    boneAnim.position, time, offlineResolver, Vector3f()
                )
                val rawRot = KeyframeSampler.sample(
                    boneAnim.rotation, time, offlineResolver, Vector3f()
                )
                val rawScale = KeyframeSampler.sample(
                    boneAnim.scale, time, offlineResolver, Vector3f(1f)
                )
                // Position and rotation pass through the sampler's transforms, while scale is kept
                // as sampled.
                val transformedPos = KeyframeSampler.applyPositionTransform(rawPos)
                val transformedRot = KeyframeSampler.applyRotationTransform(rawRot)

                KeyAnimData(
                    transformedPos.toVec3(),
                    transformedRot.toVec3(),
                    Vec3(rawScale.x.toDouble(), rawScale.y.toDouble(), rawScale.z.toDouble())
                )
            }
            chainTransforms[cursor.name] = keyData
            cursor = cursor.parent
        }

        val pose = PoseData(boneTransforms = chainTransforms)
        // Clearing ensures the solver sees only matrices computed for this time.
        globalCache.clear()
        // If the solver yields nothing, the sample falls back to a default KeyAnimData.
        val global = IKSpaceSolver.computeGlobalTransform(pose, targetBone.name, model, globalCache)
            ?: return KeyAnimData()
        return KeyAnimData(
            position = global.pivotPosition,
            rotation = global.rotation.toEuler().toVec3(),
            scale = global.scale
        )
    }

    private fun eulerRadToQuaternion(eulerRad: Vec3): Quaterniond {
        // rotateZYX receives the Euler angles in z, y, x order, all in radians.
        return Quaterniond().rotateZYX(eulerRad.z, eulerRad.y, eulerRad.x)
    }

    private fun quaternionAngle(a: Quaterniond, b: Quaterniond): Float {
        // Taking the absolute dot treats q and -q as the same orientation. The clamp removes
        // rounding above 1 before acos, and the result lies in 0 to π radians.
        val dot = abs(a.w * b.w + a.x * b.x + a.y * b.y + a.z * b.z)
            .coerceIn(-1.0, 1.0)
        return (2.0 * acos(dot)).toFloat()
    }
}
