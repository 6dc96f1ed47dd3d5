/*
 * FINAL and CONDUIT cannot carry blueprints; COMPOSITE and PARALLEL count as parents.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/** Editor 节点种类：普通状态、复合状态、并行状态、终态，以及只在编辑器里存在的中转节点。 */
@Serializable
enum class StateTreeNodeKind {
    STATE,
    COMPOSITE,
    PARALLEL,
    FINAL,
    CONDUIT
}
