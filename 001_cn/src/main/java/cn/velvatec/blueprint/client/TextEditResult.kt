/*
 * Holds the text and cursor index that one TextFieldEdit operation produces.
 */
package cn.velvatec.blueprint.client

data class TextEditResult(val value: String, val cursor: Int)
