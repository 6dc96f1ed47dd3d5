/*
 * Holds validation error messages; valid means the list is empty.
 */
package cn.velvatec.input.asset

/** 输入映射验证结果：无错误即有效。 */
data class InputMappingValidation(val errors: List<String> = emptyList()) {
    val valid: Boolean get() = errors.isEmpty()
}
