package cn.tallenia.spark_core.animation.rotation

/**
 * Who the head faces with, as a graph may request it: the movement direction, the view, or the
 * aim. [id] is the name written in and read from graph parameters.
 */
enum class HeadFacingOwnerRequest(val id: String) {
    MOVEMENT("movement"),
    VIEW("view"),
    AIMING("aiming");

    companion object {
        /** The request named by [value] (case ignored); null for no request or an unknown name. */
        fun from(value: Any?): HeadFacingOwnerRequest? {
            // Any value is read through toString, so " Aiming " and the enum constant AIMING both
            // match. Blank text matches nothing.
            val text = value?.toString()?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.id == text }
        }
    }
}
