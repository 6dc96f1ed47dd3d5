/*
 * Top-level function, seen from Java as a static method on FootTargetResolverKt, that passes its
 * arguments unchanged to FootTargetResolver.
 */
@file:JvmName("FootTargetResolverKt")

package cn.tallenia.spark_core.animation.footplacement

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

fun applyLocalOffsetToBonePivot(
    pivotComponent: Vec3,
    boneRotationComponent: Quaternionf?,
    offsetLocal: Vec3
): Vec3 = FootTargetResolver.applyLocalOffsetToBonePivot(pivotComponent, boneRotationComponent, offsetLocal)
