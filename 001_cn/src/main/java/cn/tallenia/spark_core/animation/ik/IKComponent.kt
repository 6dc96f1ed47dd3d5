/*
 * Pairs a named Caliko FABRIK 3D chain with optional pole and constraint settings.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikChain3D

data class IKComponent(
    val name: String,
    val chain: FabrikChain3D,
    val type: IKComponentType? = null,
)
