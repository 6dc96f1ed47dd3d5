/*
 * Holds the source, target and label points of a transition as x, y pairs.
 */
package cn.velvatec.blueprint.client.state_tree.model

public data class StateTreeTransitionGeometry(
    val source: Pair<Double, Double>,
    val target: Pair<Double, Double>,
    val label: Pair<Double, Double>
)
