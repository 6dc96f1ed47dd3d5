/*
 * Single-method callback that receives a PropertyChangeEvent, so a Kotlin lambda can implement it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

fun interface PropertyChangeListener {
    fun onPropertyChange(event: PropertyChangeEvent)
}
