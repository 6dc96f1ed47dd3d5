/*
 * Groups the collision bodies built for one animatable's model under an owner, tagged with a
 * generation number and model index.
 */
package cn.tallenia.spark_core.physics.model

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.physics.PhysicsHost

data class OModelCollisionBinding(
    val generation: Long,
    val animatable: IAnimatable<*>,
    val owner: PhysicsHost,
    val modelIndex: ModelIndex,
    val bodies: List<OModelCollisionBody>,
)
