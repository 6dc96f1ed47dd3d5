package cn.velvatec.state_tree.core

import cn.velvatec.state_tree.model.SCXML
import net.minecraft.resources.ResourceLocation
import java.util.concurrent.ConcurrentHashMap

/**
 * The parsed state tree definitions by id; the parser puts every tree it reads here.
 */
object StateTreeDefinitionRepository {
    /**
     * A concurrent map, so lookups may run while definitions are put or removed.
     */
    private val definitions = ConcurrentHashMap<ResourceLocation, SCXML>()

    fun put(definition: SCXML) {
        // A later definition with the same id replaces the earlier one.
        definitions[definition.id] = definition
    }

    fun get(id: ResourceLocation): SCXML? = definitions[id]

    fun contains(id: ResourceLocation): Boolean = definitions.containsKey(id)

    fun remove(id: ResourceLocation): SCXML? = definitions.remove(id)
}
