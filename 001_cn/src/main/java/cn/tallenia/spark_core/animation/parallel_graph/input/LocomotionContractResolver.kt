/*
 * Turns one frame of locomotion input into a LocomotionContract. It clamps the raw numbers,
 * derives the input, velocity and movement flags, and picks the desired, allowed and actual gaits.
 * It also computes a facing-relative acceleration and a four-way velocity blend. The first resolve
 * does all the work. The State overload fills a missing previousVelocity from the prior call and
 * then stores this call's input velocity, so calling it once per frame in order gives
 * frame-to-frame acceleration.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3

internal object LocomotionContractResolver {
    /**
     * Fallback step used when the given delta time is non-finite or at most 1e-5 seconds.
     */
    const val DEFAULT_DELTA_TIME_SECONDS = 0.05f

    data class Config(
        val inputThreshold: Float = 0.05f,
        val velocitySpeedThreshold: Float = 0.05f,
        val movingSpeedThreshold: Float = 0.05f,
        val sprintSpeedThreshold: Float = 1.25f,
        val accelerationNormalization: Float = 1f,
    )

    /**
     * Holds the velocity from the previous State-based resolve call; it is null until the first
     * call, which therefore reports zero acceleration.
     */
    data class State(
        var previousVelocity: Vec3? = null,
    )

    fun resolve(input: LocomotionContractInput, config: Config = Config()): LocomotionContract {
        val speed = finiteOrZero(input.speed).coerceAtLeast(0f)
        /**
         * Clamped to 0..1.5, so 2.0 becomes 1.5 and NaN becomes 0.
         */
        val inputMagnitude = finiteOrZero(input.inputMagnitude).coerceIn(0f, 1.5f)
        val velocity = finiteVelocity(input.velocity)
        val horizontalSpeed = horizontalSpeed(velocity)
        val movementYawDeg = AnimationLocomotionMath.movementYawFromVelocity(velocity)

        /**
         * With default thresholds, input 0.5 and speed 0.03 still count as moving if horizontal
         * velocity exceeds 0.05; without input, speed must pass movingSpeedThreshold on its own.
         */
        val hasMoveInput = (inputMagnitude > config.inputThreshold) || input.intentActive
        val hasVelocity = (speed > config.velocitySpeedThreshold) || (horizontalSpeed > config.velocitySpeedThreshold)
        val isMoving = (hasMoveInput && hasVelocity) || speed > config.movingSpeedThreshold
        /**
         * Stays true at rest while the entity was recently moving or a root-motion intent is
         * active.
         */
        val shouldMove = isMoving || input.recentlyMoving || input.rootMotionIntentActive

        /**
         * Gaits given in the input take precedence over derived ones; allowed defaults to desired.
         */
        val desiredGait = input.desiredGait ?: LocomotionGait.fromMovement(input.sprinting, input.crouching)
        val allowedGait = input.allowedGait ?: desiredGait
        val actualGait = input.actualGait ?: resolveActualGait(
            speed = speed,
            sprinting = input.sprinting,
            crouching = input.crouching,
            desiredGait = desiredGait,
            allowedGait = allowedGait,
            sprintSpeedThreshold = config.sprintSpeedThreshold,
        )

        /**
         * Wrapped into the -180..180 degree range, so 270 becomes -90.
         */
        val inputYawDeg = Mth.wrapDegrees(finiteOrZero(input.inputYawDeg))
        val acceleration = resolveAcceleration(
            velocity = velocity,
            previousVelocity = input.previousVelocity,
            deltaTimeSeconds = input.deltaTimeSeconds,
            facingYawDeg = input.facingYawDeg,
            normalization = config.accelerationNormalization,
        )
        val velocityBlend = resolveVelocityBlend(
            velocityYawDeg = movementYawDeg,
            facingYawDeg = input.facingYawDeg,
            hasVelocity = hasVelocity,
        )

        return LocomotionContract(
            hasInput = hasMoveInput,
            hasVelocity = hasVelocity,
            moving = isMoving,
            shouldMove = shouldMove,
            speed = speed,
            inputMagnitude = inputMagnitude,
            inputYawDeg = inputYawDeg,
            // A non-finite explicit gait amount falls back to the resolved gait's amount
            gaitAmount = input.gaitAmount?.takeIf { it.isFinite() } ?: actualGait.amount,
            desiredGait = desiredGait,
            allowedGait = allowedGait,
            actualGait = actualGait,
            velocityYawDeg = movementYawDeg,
            acceleration = acceleration,
            velocityBlend = velocityBlend,
        )
    }

    fun resolve(input: LocomotionContractInput, state: State, config: Config = Config()): LocomotionContract {
        val resolvedInput = input.copy(previousVelocity = input.previousVelocity ?: state.previousVelocity)
        val contract = resolve(resolvedInput, config)
        state.previousVelocity = input.velocity
        return contract
    }

    private fun resolveActualGait(
        speed: Float,
        sprinting: Boolean,
        crouching: Boolean,
        desiredGait: LocomotionGait,
        allowedGait: LocomotionGait,
        sprintSpeedThreshold: Float,
    ): LocomotionGait {
        return when {
            // Sprint beats crouch, and with the default threshold a speed of 1.25 or more sprints
            // even without the sprint flag.
            sprinting || speed >= sprintSpeedThreshold -> LocomotionGait.SPRINT
            crouching -> LocomotionGait.WALK
            // Walks only when both desired and allowed gaits are WALK; every other case runs.
            allowedGait == LocomotionGait.WALK && desiredGait == LocomotionGait.WALK -> LocomotionGait.WALK
            else -> LocomotionGait.RUN
        }
    }

    private fun resolveAcceleration(
        velocity: Vec3,
        previousVelocity: Vec3?,
        deltaTimeSeconds: Float,
        facingYawDeg: Float,
        normalization: Float,
    ): LocomotionAcceleration {
        // Without a previous velocity the difference is zero, so the result is the default
        // acceleration.
        val prev = previousVelocity ?: velocity
        val dt = when {
            !deltaTimeSeconds.isFinite() || deltaTimeSeconds <= 1e-5f -> DEFAULT_DELTA_TIME_SECONDS
            else -> deltaTimeSeconds
        }
        // Only X and Z enter, so this is horizontal acceleration; x going from 0 to 0.1 over 0.05
        // s gives 2 units per second squared.
        val accelerationWorld = Vec3(
            (velocity.x - prev.x) / dt,
            0.0,
            (velocity.z - prev.z) / dt,
        )
        val magnitude = horizontalSpeed(accelerationWorld)
        // Near-zero change returns the default, since its direction has no meaningful yaw.
        if (magnitude <= 0.0001f) return LocomotionAcceleration()

        val accelerationYawDeg = AnimationLocomotionMath.movementYawFromVelocity(accelerationWorld)
            ?: return LocomotionAcceleration()
        // Normalization is floored at 0.0001 and the result is clamped to 0..1, so magnitude 2
        // with the default normalization of 1 becomes 1.
        val normalized = (magnitude / kotlin.math.max(normalization, 0.0001f)).coerceIn(0f, 1f)
        val localVector = AnimationLocomotionMath.localAxesFromWorldYaw(
            baseYawDeg = facingYawDeg,
            inputYawDeg = accelerationYawDeg,
            magnitude = normalized,
        )
        return LocomotionAcceleration(
            forward = localVector.forward,
            left = localVector.left,
        )
    }

    private fun resolveVelocityBlend(
        velocityYawDeg: Float?,
        facingYawDeg: Float,
        hasVelocity: Boolean,
    ): VelocityBlend {
        // Without velocity or a defined yaw, all blend weights keep their defaults.
        if (!hasVelocity || velocityYawDeg == null) {
            return VelocityBlend()
        }
        val local = AnimationLocomotionMath.localAxesFromWorldYaw(
            baseYawDeg = facingYawDeg,
            inputYawDeg = velocityYawDeg,
            magnitude = 1f,
        )
        // Dividing by the sum of absolute components makes the four weights total 1; forward 0.6
        // and left -0.8 give total 1.4, forward about 0.43 and right about 0.57.
        val total = kotlin.math.abs(local.forward) + kotlin.math.abs(local.left)
        if (total <= 0.0001f) return VelocityBlend()
        return VelocityBlend(
            forward = local.forward.coerceAtLeast(0f) / total,
            backward = (-local.forward).coerceAtLeast(0f) / total,
            left = local.left.coerceAtLeast(0f) / total,
            right = (-local.left).coerceAtLeast(0f) / total,
        )
    }

    /**
     * Each component passes through Float, so non-finite values become 0 and doubles lose
     * precision.
     */
    private fun finiteVelocity(value: Vec3): Vec3 {
        return Vec3(
            finiteOrZero(value.x.toFloat()).toDouble(),
            finiteOrZero(value.y.toFloat()).toDouble(),
            finiteOrZero(value.z.toFloat()).toDouble(),
        )
    }

    private fun finiteOrZero(value: Float): Float {
        return if (value.isFinite()) value else 0f
    }

    private fun horizontalSpeed(value: Vec3): Float {
        // Y is ignored, so purely vertical motion yields zero.
        return kotlin.math.sqrt((value.x * value.x) + (value.z * value.z)).toFloat()
    }
}
