package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 可绑定变量注解：描述一个可在图中以路径绑定的变量，由 [KotlinAnnotationProvider] 扫描注册。
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class BindableVar(
    val path: String,
    val type: VarType,
    val scope: VarScope = VarScope.ENTITY,
    val access: VarAccess = VarAccess.READ_ONLY,
    val group: String = "",
    val description: String = "",
    val templateSlots: Array<TemplateSlotDef> = []
)
