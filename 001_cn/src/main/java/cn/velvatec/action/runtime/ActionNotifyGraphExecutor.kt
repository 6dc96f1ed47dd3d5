package cn.velvatec.action.runtime

/**
 * Executes notify graphs for animation notify frames.
 */
interface ActionNotifyGraphExecutor {
    /**
     * Called once a batch of frames has been submitted; does nothing by default.
     */
    fun completeBatch() {}
    /**
     * Preparation hooks default to no-op, so executors without per-window setup need only
     * implement execute.
     */
    fun prepare(preparation: ActionNotifyGraphPreparation) {}
    fun discard(preparation: ActionNotifyGraphPreparation) {}
    fun onPlaybackEvent(event: ActionPlaybackEvent) {}
    /**
     * The only required member; NONE shows the minimal implementation that ignores every frame.
     */
    fun execute(frame: ActionNotifyGraphFrame)

    companion object {
        /** Executor that does nothing. */
        val NONE = object : ActionNotifyGraphExecutor {
            override fun execute(frame: ActionNotifyGraphFrame) = Unit
        }
    }
}
