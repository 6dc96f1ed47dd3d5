package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 所有动画属性数据源的接口。
 *
 * Java 可写：实现三个抽象方法即可。
 *
 * [PropertyRegistry] 会扫描注册的 provider 获取属性列表，
 * 并赋予每个属性一个带前缀的路径（如 "anim.speed"）。
 */
interface PropertyProvider {

    /** 唯一标识，例如 "anim", "entity", "params"。 */
    val providerId: String

    /** 提供该数据源暴露的所有属性描述列表。 */
    fun getPropertyList(): List<PropertyDescriptor>

    /**
     * 读取指定路径的属性值。
     *
     * @param name    属性名称，不含前缀
     * @param context 主体上下文（如 Player、PhysicsEntity），根据路径语义决定是否必需
     * @return 属性值，不存在时返回 null
     */
    fun get(name: String, context: Any? = null): Any?

    /**
     * 写入属性值。默认实现为只读（返回 false）。
     *
     * @return 是否写入成功
     */
    fun set(name: String, value: Any?): Boolean = false

    /** 该数据源是否支持写入。 */
    fun isWritable(): Boolean = false
}
