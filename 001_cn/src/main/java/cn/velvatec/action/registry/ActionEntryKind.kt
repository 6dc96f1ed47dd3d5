package cn.velvatec.action.registry

/**
 * A timeline entry is a window (a time range) or a marker (a point).
 */
enum class ActionEntryKind {
    /**
     * WINDOW types come from the window type registry, markers from a fixed list.
     */
    WINDOW,
    MARKER,
}
