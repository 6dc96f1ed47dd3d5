package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 模板槽位（模板占位符定义）
 * name 对应 path 中的 <slotName>
 * dictionaryType 指定槽位取值所属的字典类型
 */
data class TemplateSlot(
    val name: String,
    val dictionaryType: String,
    val slotType: VarType = VarType.STRING
)
