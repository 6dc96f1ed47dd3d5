/*
 * Maps implementation ID strings to NodeInstance classes and builds a new instance from one by
 * reflection on each call. register refuses an ID that is already taken. createInstance throws
 * NodeImplMissingException for an unknown ID and wraps any construction failure in
 * NodeInstantiationException.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import kotlin.reflect.KClass

/**
 * 动画并行图节点注册表。
 * 管理实现 ID 到具体节点实现类的映射。
 */
object NodeRegistry {
    private val nodeTypes = mutableMapOf<String, KClass<out NodeInstance>>()

    fun register(implId: String, nodeClass: KClass<out NodeInstance>) {
        if (nodeTypes.containsKey(implId)) {
            throw IllegalArgumentException("Node type already registered: $implId")
        }
        nodeTypes[implId] = nodeClass
    }

    fun createInstance(implId: String): NodeInstance {
        val nodeClass = nodeTypes[implId] ?: throw NodeImplMissingException(implId)
        try {
            // Needs a no-argument constructor. If there is none, or the constructor throws, the
            // Exception is caught and wrapped below.
            return nodeClass.java.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            throw NodeInstantiationException("Failed to instantiate node: $implId", e)
        }
    }

    fun isRegistered(implId: String): Boolean = nodeTypes.containsKey(implId)

    fun getNodeClass(implId: String): KClass<out NodeInstance>? = nodeTypes[implId]

    /**
     * Returns a copy, so callers cannot change the registry through it, and later registrations do
     * not appear in it.
     */
    fun getAllRegisteredIds(): Set<String> = nodeTypes.keys.toSet()

    internal fun clear() {
        nodeTypes.clear()
    }
}
