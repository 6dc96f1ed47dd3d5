/*
 * Result of a tag reference scan; safe requires no usages and no read errors.
 */
package cn.velvatec.input.asset

/** 输入映射引用扫描结果；无引用且无错误时视为安全。 */
internal data class InputMappingTagReferenceScan(
    val usages: Set<String> = emptySet(),
    val errors: List<String> = emptyList()
) {
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()
}
