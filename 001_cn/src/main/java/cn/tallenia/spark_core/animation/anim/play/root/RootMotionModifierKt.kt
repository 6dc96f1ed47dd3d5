/*
 * Declares the shared MotionWarp logger, which is visible only inside this module.
 */
@file:JvmName("RootMotionModifierKt")

package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.SparkCore

internal val MOTION_WARP_LOGGER = SparkCore.logger("MotionWarp")
