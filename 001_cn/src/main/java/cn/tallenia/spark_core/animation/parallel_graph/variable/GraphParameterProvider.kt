/*
 * Exposes the parameters of one registered graph as read-only, graph-scoped property descriptors
 * at "$name" paths, looking the definition up in GraphRegistry on every call so the list follows
 * registry changes. It describes the parameters only and never returns their values.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import net.minecraft.resources.ResourceLocation

/**
 * 蓝图参数属性提供者。
 */
class GraphParameterProvider(private val graphId: ResourceLocation?) : PropertyProvider {
    /**
     * Embedding the graph id, or "none", gives each graph's provider a distinct id.
     */
    override val providerId: String
        get() = "sparkcore:graph_parameter:${graphId ?: "none"}"

    override fun getPropertyList(): List<PropertyDescriptor> {
        // A null graph id or a graph not in the registry yields no properties.
        val id = graphId ?: return emptyList()
        val def = GraphRegistry.get(id) ?: return emptyList()
        return def.parameters.map { (name, paramDef) ->
            PropertyDescriptor(
                path = "\$${name}",
                type = VarTypeUtils.fromParameterType(paramDef.type),
                scope = VarScope.GRAPH,
                access = VarAccess.READ_ONLY,
                source = VarSource.RESOURCE,
                group = "graph_param",
                description = "Graph parameter"
            )
        }
    }

    // 此处不提供具体值。
    override fun get(name: String, context: Any?): Any? = null
}
