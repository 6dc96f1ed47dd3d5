/*
 * Copies one AnimationLocomotionSample into a GraphAnimController as named graph parameters on
 * each publish call. The core values from speed through jumpInputActive are written every time,
 * with booleans encoded as 1f or 0f and two nullable values given fallbacks. Every later field is
 * nullable and is written only when present, except the target speed per tick, which is cleared
 * instead. Directions go out by name, while gaits and transition types go out by numeric code. The
 * transition and animation mode groups are each written together or not at all.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController

object AnimationGraphInputPublisher {

    /**
     * Renaming a key here leaves any graph rule whose param_name uses the old key, such as a rule
     * rewritten to inputMagnitude by the normalizer, without a matching parameter.
     */
    fun publish(controller: GraphAnimController, sample: AnimationLocomotionSample) {
        controller.setGraphParameter("speed", sample.speed)
        controller.setGraphParameter("inputMagnitude", sample.inputMagnitude)
        controller.setGraphParameter("inputYaw", sample.inputYawDeg)
        controller.setGraphParameter("locomotion_blend_forward", sample.blendForward)
        controller.setGraphParameter("locomotion_blend_left", sample.blendLeft)
        controller.setGraphParameter("aimYaw", sample.aimYawDeg)
        controller.setGraphParameter("aimPitch", sample.aimPitchDeg)
        // With no target height pitch, this writes 0 and the next line writes
        // targetHeightAlignActive as 0. With 12f, they become 12 and 1, so a graph can tell a real
        // zero pitch from an absent one.
        controller.setGraphParameter("targetHeightPitch", sample.targetHeightPitchDeg ?: 0f)
        controller.setGraphParameter("targetHeightAlignActive", (sample.targetHeightPitchDeg != null).toFloatFlag())
        // With rootMotionBodyYawDeg null and aimYawDeg 30, root_motion_body_yaw is published as
        // 30.
        controller.setGraphParameter("root_motion_body_yaw", sample.rootMotionBodyYawDeg ?: sample.aimYawDeg)
        controller.setGraphParameter("verticalMovement", sample.verticalMovement)
        controller.setGraphParameter("isOnGround", sample.onGround.toFloatFlag())
        controller.setGraphParameter("isSprinting", sample.sprinting.toFloatFlag())
        controller.setGraphParameter("isCrouching", sample.crouching.toFloatFlag())
        controller.setGraphParameter("isFalling", sample.falling.toFloatFlag())
        controller.setGraphParameter("onDamaged", sample.damaged.toFloatFlag())
        controller.setGraphParameter("jumpInputActive", sample.jumpInputActive.toFloatFlag())

        // From here on, a null field produces no call for its name, so the controller receives no
        // new value for it from this sample.
        sample.locomotionIntentActive?.let { controller.setGraphParameter("locomotion_intent_active", it.toFloatFlag()) }
        sample.locomotionRecentlyMoving?.let { controller.setGraphParameter("locomotion_recently_moving", it.toFloatFlag()) }
        sample.locomotionDesiredYawDeg?.let { controller.setGraphParameter("locomotion_desired_yaw", it) }
        sample.locomotionShouldUseMovingRotation?.let { controller.setGraphParameter("locomotion_should_use_moving_rotation", it.toFloatFlag()) }
        sample.locomotionReleaseTicks?.let { controller.setGraphParameter("locomotion_release_ticks", it) }
        sample.locomotionIntentMagnitude?.let { controller.setGraphParameter("locomotion_intent_magnitude", it) }
        sample.locomotionStopActive?.let { controller.setGraphParameter("locomotion_stop_active", it.toFloatFlag()) }
        sample.locomotionStopElapsedTicks?.let { controller.setGraphParameter("locomotion_stop_elapsed_ticks", it) }
        // Directions are sent as their enum name string rather than as a number.
        sample.locomotionLastMovementDirection?.let { controller.setGraphParameter("locomotion_last_movement_direction", it.name) }
        sample.locomotionLastHipsDirection?.let { controller.setGraphParameter("locomotion_last_hips_direction", it.name) }
        sample.locomotionLastRotationYawOffset?.let { controller.setGraphParameter("locomotion_last_rotation_yaw_offset", it) }
        sample.locomotionIdleFacingYawDeg?.let { controller.setGraphParameter("locomotion_idle_facing_yaw", it) }
        sample.locomotionIdleFacingForward?.let { controller.setGraphParameter("locomotion_idle_facing_forward", it) }
        sample.locomotionIdleFacingLeft?.let { controller.setGraphParameter("locomotion_idle_facing_left", it) }
        sample.locomotionIdleFacingLocalYaw?.let { controller.setGraphParameter("locomotion_idle_facing_local_yaw", it) }
        sample.locomotionBackwardLateralBlend?.let { controller.setGraphParameter("locomotion_backward_lateral_blend", it) }
        sample.locomotionWalkBackPoseAlpha?.let { controller.setGraphParameter("locomotion_walk_back_pose_alpha", it) }
        // Unlike its neighbours, a null target speed reaches the elvis branch and clears the
        // parameter rather than skipping it.
        sample.locomotionTargetSpeedPerTick?.let { controller.setGraphParameter("locomotion_target_speed_per_tick", it) }
            ?: controller.clearGraphParameter("locomotion_target_speed_per_tick")

        sample.hasInput?.let { controller.setGraphParameter("locomotion_has_input", it.toFloatFlag()) }
        sample.hasVelocity?.let { controller.setGraphParameter("locomotion_has_velocity", it.toFloatFlag()) }
        sample.moving?.let { controller.setGraphParameter("locomotion_moving", it.toFloatFlag()) }
        sample.shouldMove?.let { controller.setGraphParameter("locomotion_should_move", it.toFloatFlag()) }
        sample.accelerationForward?.let { controller.setGraphParameter("locomotion_acceleration_forward", it) }
        sample.accelerationLeft?.let { controller.setGraphParameter("locomotion_acceleration_left", it) }
        sample.velocityBlendForward?.let { controller.setGraphParameter("locomotion_velocity_blend_forward", it) }
        sample.velocityBlendBackward?.let { controller.setGraphParameter("locomotion_velocity_blend_backward", it) }
        sample.velocityBlendLeft?.let { controller.setGraphParameter("locomotion_velocity_blend_left", it) }
        sample.velocityBlendRight?.let { controller.setGraphParameter("locomotion_velocity_blend_right", it) }
        sample.viewRelativeVelocityYawDeg?.let { controller.setGraphParameter("locomotion_view_relative_velocity_yaw", it) }

        sample.movementDirection?.let { controller.setGraphParameter("locomotion_movement_direction", it.name) }
        sample.hipsDirection?.let { controller.setGraphParameter("locomotion_hips_direction", it.name) }
        sample.rotationYawOffsetForward?.let { controller.setGraphParameter("spark_rotation_yaw_offset_forward", it) }
        sample.rotationYawOffsetBackward?.let { controller.setGraphParameter("spark_rotation_yaw_offset_backward", it) }
        sample.rotationYawOffsetLeft?.let { controller.setGraphParameter("spark_rotation_yaw_offset_left", it) }
        sample.rotationYawOffsetRight?.let { controller.setGraphParameter("spark_rotation_yaw_offset_right", it) }
        // The same offset is written under both spark_rotation_yaw_offset and RotationYawOffset,
        // so rules using either name read it.
        sample.rotationYawOffset?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset", it)
            controller.setGraphParameter("RotationYawOffset", it)
        }
        // Each gait is sent as its code converted to Float, so a gait with code 2 arrives as 2f.
        sample.desiredGait?.let { controller.setGraphParameter("desired_gait", it.code.toFloat()) }
        sample.allowedGait?.let { controller.setGraphParameter("allowed_gait", it.code.toFloat()) }
        sample.actualGait?.let { controller.setGraphParameter("actual_gait", it.code.toFloat()) }
        sample.gaitAmount?.let { controller.setGraphParameter("gait_amount", it) }
        // All five transition parameters are written only when a transition exists; with none,
        // none of them is touched.
        sample.locomotionTransition?.let { transition ->
            controller.setGraphParameter("locomotion_transition_active", transition.active.toFloatFlag())
            controller.setGraphParameter("locomotion_transition_type", transition.type.code.toFloat())
            controller.setGraphParameter("locomotion_transition_direction_yaw", transition.directionYawDeg)
            controller.setGraphParameter("locomotion_transition_play_rate", transition.playRate)
            controller.setGraphParameter("locomotion_transition_age", transition.ageSeconds)
        }

        // Mode fields are passed through as they are, without the flag or code conversion used
        // above.
        sample.animationMode?.let { mode ->
            controller.setGraphParameter("rotation_mode", mode.rotationMode)
            controller.setGraphParameter("overlay_mode_id", mode.overlayModeId)
            controller.setGraphParameter("overlay_mode_tag", mode.overlayModeTag)
            controller.setGraphParameter("locomotion_action_id", mode.locomotionActionId)
            controller.setGraphParameter("locomotion_action_tag", mode.locomotionActionTag)
        }
    }

    /**
     * Encodes true as 1f and false as 0f, the form the flag parameters above use.
     */
    private fun Boolean.toFloatFlag(): Float = if (this) 1f else 0f

}
