/*
 * Base for providers that only publish descriptors: subclasses supply the list, while every value
 * lookup returns null and every write is refused.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 抽象静态属性提供者
 */
abstract class StaticPropertyProvider(
    override val providerId: String
) : PropertyProvider {

    protected abstract fun getDescriptors(): List<PropertyDescriptor>

    override fun getPropertyList(): List<PropertyDescriptor> = getDescriptors()

    override fun get(name: String, context: Any?): Any? = null

    override fun set(name: String, value: Any?): Boolean = false

    override fun isWritable(): Boolean = false
}
