package cn.velvatec.state_tree.model

import net.minecraft.resources.ResourceLocation

/**
 * A parsed state tree: the SCXML model the runtime executes, with the document it came from,
 * its metadata, the parser's warnings and per-state settings.
 */
data class SCXML(
    val id: ResourceLocation,
    val model: org.apache.commons.scxml2.model.SCXML,
    val metadata: StateTreeMetadata,
    val xmlContent: String,
    val warnings: List<ParserWarning> = emptyList(),
    val nodeMetadata: Map<String, StateNodeMetadata> = emptyMap(),
)
