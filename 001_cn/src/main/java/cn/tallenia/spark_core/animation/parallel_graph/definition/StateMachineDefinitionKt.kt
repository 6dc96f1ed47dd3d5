@file:JvmName("StateMachineDefinitionKt")

package cn.tallenia.spark_core.animation.parallel_graph.definition

import org.slf4j.LoggerFactory

/**
 * Top-level logger shared with StateMachineDefinitionParser.kt, named after
 * StateMachineDefinitionParser rather than this file.
 */
internal val LOGGER = LoggerFactory.getLogger(StateMachineDefinitionParser::class.java)
