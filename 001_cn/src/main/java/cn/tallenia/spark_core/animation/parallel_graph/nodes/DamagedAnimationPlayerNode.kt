/*
 * Plays a clip chosen by matching the values of damage parameters against the model's animation
 * names, reusing all of ClipNode's playback. resolveExternalBinding picks the first binding and
 * records its selection key. onUpdate recomputes the selection on every update, rebinds with a
 * forced restart when the key changes and values are present, and then runs the normal clip
 * update. lastSelectionKey is the only state shared between the two paths.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext

/**
 * 受击动画播放节点：按 `parameter_names` 所列图参数的值（如受击类型、强度）在模型的动画里挑选名字
 * 含有全部这些值的动画播放，找不到时播放 `default_animation`。其余参数与 clip 节点相同，默认不循环。
 *
 * 参数值组合变化（出现新的受击）时重新绑定并从头播放。
 */
class DamagedAnimationPlayerNode : ClipNode() {
    /**
     * Null until the first resolve or update. Any key, including an empty one, differs from null,
     * but an empty key triggers no rebind.
     */
    private var lastSelectionKey: String? = null

    override fun loopsByDefault(): Boolean = false

    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        val selection = select(context)
        // Recording the key here means the first update sees the same key and does not restart the
        // clip that was just bound.
        lastSelectionKey = selectionKey(selection)
        return selection.match.animationName?.let { ClipExternalBinding(it) }
    }

    override fun onUpdate(context: UpdateContext) {
        context.graphContext?.let { graphContext ->
            val selection = select(graphContext)
            val key = selectionKey(selection)
            // Only a new, non-empty set of values starts a new hit; values going blank leave the
            // current clip to finish.
            if (key != lastSelectionKey) {
                lastSelectionKey = key
                // Blank values still update lastSelectionKey, so when the same values return later
                // they count as a new hit.
                if (selection.parameterValues.isNotEmpty()) {
                    // When no animation matches and there is no default, a null binding is passed
                    // on.
                    rebindExternalAnimation(
                        graphContext,
                        selection.match.animationName?.let { ClipExternalBinding(it) },
                        "damaged:$key",
                        forceRestart = true,
                    )
                }
            }
        }
        super.onUpdate(context)
    }

    private fun select(context: GraphContext): DamagedAnimationSelection =
        DamagedAnimationSelectionResolver.resolve(
            animationNames = context.animationNames,
            parameterNames = parameterNames(context),
            parameterValue = { name -> context.getGraphParameter(name) },
            defaultAnimation = getStringParameter("default_animation", "", context),
        )

    /**
     * For example, damaged_type=fire and damaged_strength=heavy give
     * "damaged_type=fire,damaged_strength=heavy"; the parts keep the order of parameterValues, and
     * an empty list gives "".
     */
    private fun selectionKey(selection: DamagedAnimationSelection): String =
        selection.parameterValues.joinToString(",") { (name, value) -> "$name=$value" }

    /**
     * A list parameter is used as it is; text is split on commas. Unset, it is the two damage
     * parameters.
     */
    private fun parameterNames(context: GraphContext): List<String> =
        when (val raw = getParameter("parameter_names", context)) {
            is Collection<*> -> raw.mapNotNull { it?.toString()?.trim()?.ifBlank { null } }
            is String -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> DEFAULT_PARAMETER_NAMES
        }

    private companion object {
        val DEFAULT_PARAMETER_NAMES = listOf("damaged_type", "damaged_strength")
    }
}
