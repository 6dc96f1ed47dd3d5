package cn.tallenia.spark_core.animation.rotation

/**
 * A limit in degrees applied to aiming yaw; it is a lower bound on that limit.
 */
private const val MIN_AIMING_YAW_ANGLE_LIMIT = 70f

private const val HEAD_FACING_OWNER_REQUESTED_PARAM = "spark.locomotion.head_facing_owner_requested"
private const val HEAD_FACING_OWNER_RESOLVED_PARAM = "spark.locomotion.head_facing_owner_resolved"

private const val VANILLA_PLAYER_BASE_MOVEMENT_SPEED = 0.1f
