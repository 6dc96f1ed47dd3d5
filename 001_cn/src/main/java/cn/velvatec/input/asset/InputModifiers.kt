package cn.velvatec.input.asset

/** 修饰键集合。 */
data class InputModifiers(
    val control: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false
)
