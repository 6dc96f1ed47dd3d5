/*
 * Adds no behaviour of its own; everything comes from ListFirstNode.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class SelectCandidateNode : ListFirstNode()
