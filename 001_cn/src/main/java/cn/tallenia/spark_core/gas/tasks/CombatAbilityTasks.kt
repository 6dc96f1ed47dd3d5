/*
 * Builds the scope id "ability:<handle id>", so handle 42 gives "ability:42".
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec

internal fun abilityScopeId(spec: AbilitySpec<*>): String = "ability:${spec.getHandle().id}"
