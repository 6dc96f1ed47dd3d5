/*
 * Prints the simple blend example's id, parameter names, node ids and connection count to standard
 * output.
 */
@file:JvmName("GraphExamplesKt")

package cn.tallenia.spark_core.animation.parallel_graph.examples

fun main() {
    val examples = GraphExamples

    val simpleGraph = examples.createSimpleBlendGraph()
    println("Graph ID: ${simpleGraph.id}")
    println("Parameters: ${simpleGraph.parameters.keys}")
    println("Nodes: ${simpleGraph.nodes.map { it.id }}")
    println("Connections: ${simpleGraph.connections.size}")
}
