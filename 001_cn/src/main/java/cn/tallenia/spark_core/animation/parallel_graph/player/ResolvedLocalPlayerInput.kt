/*
 * Bundles a client Input with a source label and a saved flag.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import net.minecraft.client.player.Input

data class ResolvedLocalPlayerInput(
    val input: Input,
    val source: String,
    val saved: Boolean
)
