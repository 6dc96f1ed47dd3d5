package cn.velvatec.action.runtime.blueprint

/**
 * Runs one frame of a window's notify graph; returns the state to hand to the next frame, or null
 * when nothing ran.
 */
fun interface ActionNotifyBlueprintRunner {
    /**
     * The state returned here is handed back with the same window's next frame.
     */
    fun execute(request: ActionNotifyBlueprintRequest): ActionNotifyBlueprintState?
}
