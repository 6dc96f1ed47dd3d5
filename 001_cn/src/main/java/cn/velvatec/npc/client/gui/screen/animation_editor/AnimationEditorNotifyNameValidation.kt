/*
 * Results of checking a notify name; message passes each result's validation key to aeText
 * whenever it is read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class AnimationEditorNotifyNameValidation(private val messageKey: String) {
    OK("validation.ok"),
    NO_SELECTION("validation.no_selection"),
    EMPTY("validation.empty"),
    ILLEGAL_CHAR("validation.illegal_char"),
    DUPLICATE("validation.duplicate"),
    NOT_FOUND("validation.not_found");

    val message: String
        get() = aeText(messageKey)
}
