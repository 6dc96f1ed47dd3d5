/*
 * Pairs a bone name with its compound collision shape and child count.
 */
package cn.tallenia.spark_core.physics.model

import com.jme3.bullet.collision.shapes.CompoundCollisionShape

data class BoneCollisionSpec(
    val boneName: String,
    val shape: CompoundCollisionShape,
    val childCount: Int,
)
