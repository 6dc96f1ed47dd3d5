/*
 * Declares TwoBoneIkNode, which extends LegIKNode and adds no members.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class TwoBoneIkNode: LegIKNode() {

}
