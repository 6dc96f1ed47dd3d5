package cn.velvatec.blueprint.subgraph.transform

class StateTreeMgmcSubGraphWrapper {
    data class WrapResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val subGraphJson: String = "",
        val subGraphRef: String = "",
        val subGraphId: String = "",
        val displayName: String = ""
    ) {
        companion object {
            /**
             * Failed results keep only the message. Every other field falls back to an empty
             * string, so callers must check ok before reading JSON or refs.
             */
            fun error(message: String): WrapResult =
                WrapResult(
                    ok = false,
                    message = message
                )
        }
    }

    data class RenameResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val childJson: String = "",
        val oldRef: String = "",
        val newRef: String = "",
        val subGraphId: String = "",
        val displayName: String = ""
    ) {
        companion object {
            /**
             * Same failure shape as WrapResult.error: ok is false and every other field is empty.
             */
            fun error(message: String): RenameResult =
                RenameResult(
                    ok = false,
                    message = message
                )
        }
    }

    /**
     * Result of rewriting a subgraph node in the parent JSON. matched and changed both default to
     * false, so a constructor that sets neither reports no matching node and no edit.
     */
    private data class SubGraphNodeUpdateResult(
        val parentJson: String,
        val matched: Boolean = false,
        val changed: Boolean = false
    )

    data class SubGraphBlueprintWrite(
        val ref: String,
        val json: String
    )

    data class SubGraphBlueprintRename(
        val oldRef: String,
        val newRef: String,
        val json: String
    )
}
