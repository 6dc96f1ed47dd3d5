package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 模板槽位定义注解
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class TemplateSlotDef(
    val name: String,
    val dictionaryType: String,
    val slotType: VarType = VarType.STRING
)
