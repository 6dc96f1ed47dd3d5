package cn.velvatec.storage.core.base

/**
 * board name of storage board
 */
enum class LocalStorageBoard {
    /**
     * The order and names of these boards are not used anywhere in these files.
     */
    NPC,
    STATE_TREE,
    ANIMATION_GRAPH,
    ACTION,
    NOTIFICATION,
    TAG,
    INPUT_MAPPING,
    RESOURCE,
    OTHERS
}
