package cn.tallenia.spark_core.physics.query

// 复合形状
data class CompoundShapeRef(
    val children: List<CompoundChildShapeRef>,
    override val scale: Float3 = Float3.ONE,
    override val margin: Float = 0.04f,
    override val contactFilterEnabled: Boolean = false,
) : CollisionShapeRef
