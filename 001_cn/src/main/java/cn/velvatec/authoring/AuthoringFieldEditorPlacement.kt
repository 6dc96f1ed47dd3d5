package cn.velvatec.authoring

/**
 * STANDARD fields are drawn in the generic field list; DEDICATED ones have an editor of their own.
 */
enum class AuthoringFieldEditorPlacement {
    /**
     * AuthoringFieldSchema uses STANDARD unless a field says otherwise.
     */
    STANDARD,
    DEDICATED,
}
