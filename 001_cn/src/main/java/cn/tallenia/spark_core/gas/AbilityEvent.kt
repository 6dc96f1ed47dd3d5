package cn.tallenia.spark_core.gas

/** A gameplay event sent to the listeners of its tag (and of the tag's parents). */
data class AbilityEvent(
    val tag: GameplayTag,
    val payload: Any? = null,
)
