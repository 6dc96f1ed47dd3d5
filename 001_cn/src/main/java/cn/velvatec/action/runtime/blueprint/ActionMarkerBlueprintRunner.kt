package cn.velvatec.action.runtime.blueprint

/**
 * Runs a marker's graph once; true when it ran.
 */
fun interface ActionMarkerBlueprintRunner {
    /**
     * false reports that the marker's graph did not run.
     */
    fun execute(request: ActionMarkerBlueprintRequest): Boolean
}
