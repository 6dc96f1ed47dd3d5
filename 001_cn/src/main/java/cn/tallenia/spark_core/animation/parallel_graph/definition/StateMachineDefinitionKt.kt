@file:JvmName("StateMachineDefinitionKt")

package cn.tallenia.spark_core.animation.parallel_graph.definition

import org.slf4j.LoggerFactory

/**
 * Top-level private logger, visible only inside this file and named after
 * StateMachineDefinitionParser rather than this file.
 */
private val LOGGER = LoggerFactory.getLogger(StateMachineDefinitionParser::class.java)
