/*
 * Recognises a double click when the same target id is clicked again within thresholdMs. Each call
 * overwrites the stored click, so a quick third click also counts.
 */
package cn.velvatec.blueprint.client.state_tree.support

/**
 * 状态树编辑画面的双击识别状态。
 */
internal class StateTreeEditorDoubleClickTracker(
    private val thresholdMs: Long = 320,
) {

    private var lastClickTimeMs: Long = 0L
    private var lastClickTarget: String? = null

    /** 记录本次点击并返回是否构成双击。 */
    fun isDoubleClick(target: String): Boolean {
        val now = System.currentTimeMillis()
        val result = target == lastClickTarget && now - lastClickTimeMs <= thresholdMs
        lastClickTarget = target
        lastClickTimeMs = now
        return result
    }
}
