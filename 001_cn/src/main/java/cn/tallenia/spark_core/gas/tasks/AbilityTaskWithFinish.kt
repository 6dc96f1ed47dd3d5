package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask

/** A task that reports its own result through a finish step of its subclass. */
abstract class AbilityTaskWithFinish(spec: AbilitySpec<*>) : AbilityTask(spec)
