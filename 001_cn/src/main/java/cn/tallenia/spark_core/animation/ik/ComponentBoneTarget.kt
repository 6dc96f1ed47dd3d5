/*
 * Pairs a bone name with a world-space JOML transform matrix.
 */
package cn.tallenia.spark_core.animation.ik

import org.joml.Matrix4f

data class ComponentBoneTarget(
    val boneName: String,
    val worldMatrix: Matrix4f
)
