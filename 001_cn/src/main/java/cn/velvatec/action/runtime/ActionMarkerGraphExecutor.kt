package cn.velvatec.action.runtime

/**
 * 消费一条 managed marker 的 Graph 执行输入。
 */
public fun interface ActionMarkerGraphExecutor {
    public fun execute(frame: ActionMarkerGraphFrame)

    public companion object {
        // No-op executor for callers that run no Graph for managed markers.
        public val NONE: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor { }
    }
}
