/*
 * Assigns each storage board the list of actions it permits. Most boards get the common read,
 * draft, commit, discard and auxiliary actions first, then their own BUSINESS-phase actions. The
 * lists are built once when the object initialises. Callers look up one board with actions, or
 * read the whole map or the common list.
 */
package cn.velvatec.storage.core.board

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.sync.LocalStorageAction

/**
 * The lists are fixed at initialisation and none of these methods changes them.
 */
object LocalBoardActionTable {
    /**
     * The common actions in the order callers see them. read_official and read_draft have no
     * storage action, so their storageAction is null; each other entry names one
     * LocalStorageAction. delete, copy and rename share DRAFT with write_draft.
     */
    private val sharedActions = listOf(
        LocalBoardAction("scan", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.SCAN),
        LocalBoardAction("check", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.CHECK),
        LocalBoardAction("status", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.STATUS),
        LocalBoardAction("read_official", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ),
        LocalBoardAction("read_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ),
        LocalBoardAction("write_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.WRITE_DRAFT),
        LocalBoardAction("commit_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.COMMIT, LocalStorageAction.COMMIT_DRAFT),
        LocalBoardAction("discard_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DISCARD, LocalStorageAction.DISCARD_DRAFT),
        LocalBoardAction("delete", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.DELETE),
        LocalBoardAction("copy", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.COPY),
        LocalBoardAction("rename", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.RENAME),
        LocalBoardAction("write_generated", LocalBoardActionScope.SHARED, LocalBoardActionPhase.AUXILIARY, LocalStorageAction.WRITE_GENERATED),
        LocalBoardAction("write_temporary", LocalBoardActionScope.SHARED, LocalBoardActionPhase.AUXILIARY, LocalStorageAction.WRITE_TEMPORARY),
    )

    /**
     * Each entry is sharedActions plus the board's extras, with the shared actions first. For
     * example, NPC gets 13 + 2 = 15 actions and ACTION gets 14. The shared LocalBoardAction
     * instances are the same objects in every list. mapOf keeps insertion order, so all() iterates
     * the boards in this order.
     */
    private val table = mapOf(
        LocalStorageBoard.NPC to sharedActions + listOf(
            LocalBoardAction("validate_npc_file", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_npc_index", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.STATE_TREE to sharedActions + listOf(
            LocalBoardAction("validate_state_tree", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_state_tree_runtime", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.ANIMATION_GRAPH to sharedActions + listOf(
            LocalBoardAction("validate_animation_graph", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_animation_controller", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.ACTION to sharedActions + listOf(
            LocalBoardAction("validate_action_asset", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.NOTIFICATION to sharedActions + listOf(
            LocalBoardAction("validate_notification_asset", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.TAG to sharedActions + listOf(
            LocalBoardAction("validate_gameplay_tags", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_gameplay_tag_registry", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.INPUT_MAPPING to sharedActions + listOf(
            LocalBoardAction("validate_input_mapping", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_input_mapping_runtime", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        LocalStorageBoard.RESOURCE to sharedActions + listOf(
            LocalBoardAction("validate_resource_file", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_resource_index", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
        ),
        // The catch-all board only supports scanning.
        LocalStorageBoard.OTHERS to sharedActions.filter { it.name == "scan" },
    )

    /**
     * getValue throws NoSuchElementException for a board with no entry rather than returning an
     * empty list. For OTHERS it returns a one-element list holding the scan action.
     */
    fun actions(board: LocalStorageBoard): List<LocalBoardAction> = table.getValue(board)

    /**
     * Returns the backing map itself, typed as a read-only Map.
     */
    fun all(): Map<LocalStorageBoard, List<LocalBoardAction>> = table

    /**
     * The common actions alone, without board-specific entries; the same list used to build each
     * board's entry.
     */
    fun shared(): List<LocalBoardAction> = sharedActions
}
