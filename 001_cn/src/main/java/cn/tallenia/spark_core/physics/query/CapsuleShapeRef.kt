package cn.tallenia.spark_core.physics.query

// 胶囊体参数
data class CapsuleShapeRef(
    val radius: Float,
    val height: Float,
    val axis: Int,
    override val scale: Float3 = Float3.ONE,
    override val margin: Float = radius,
    override val contactFilterEnabled: Boolean = false,
) : CollisionShapeRef
