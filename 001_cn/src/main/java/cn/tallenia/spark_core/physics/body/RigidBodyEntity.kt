package cn.tallenia.spark_core.physics.body

/** An owner whose body stands for the whole thing; an inactive one asks no terrain around its body. */
interface RigidBodyEntity {
    val isActive: Boolean
}
