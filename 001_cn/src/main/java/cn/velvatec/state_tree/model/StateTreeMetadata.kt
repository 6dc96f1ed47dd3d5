package cn.velvatec.state_tree.model

/**
 * The spark:metadata block of a state tree document (or what the parser derives without one).
 */
data class StateTreeMetadata(
    val name: String,
    val description: String,
    val version: String,
    val author: String = "Unknown",
    val tickFrequency: Int = 1,
    val clientSide: Boolean = true,
    val serverSide: Boolean = false,
    val enabledEvents: Set<String> = emptySet(),
    val requiredComponents: Set<String> = emptySet(),
    val tags: Set<String> = emptySet(),
    val applicableEntityTypes: Set<String> = emptySet(),
    val excludedEntityTypes: Set<String> = emptySet(),
    /** Datamodel variable defaults of the whole tree (name -> expression text). */
    val stableVariableDefaults: Map<String, String> = emptyMap(),
    /** Per-state variable defaults (state id -> name -> expression text). */
    val stateVariableDefaults: Map<String, Map<String, String>> = emptyMap(),
)
