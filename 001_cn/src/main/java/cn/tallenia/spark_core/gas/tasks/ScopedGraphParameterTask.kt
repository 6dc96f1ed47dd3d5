/*
 * Sets one animation graph parameter on the owning entity while the task lives. On destruction it
 * restores the earlier value, writes a fallback, or leaves the value alone, depending on
 * RestoreMode. activate reads the previous value before overwriting it and reports success through
 * onApplied. A missing graph controller or a blank name reports false and ends the task at once.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask

class ScopedGraphParameterTask(
    spec: AbilitySpec<*>,
    private val parameterName: String,
    private val value: Any,
    private val restoreMode: RestoreMode = RestoreMode.RESTORE_PREVIOUS,
    private val fallbackValue: Any? = null,
    private val onApplied: (Boolean) -> Unit = {}
) : AbilityTask(spec) {
    enum class RestoreMode {
        RESTORE_PREVIOUS,
        SET_FALLBACK,
        KEEP
    }

    private var previousValue: Any? = null
    private var hadPreviousValue = false

    override fun activate() {
        val owner = spec.asc.owner as? IEntityAnimatable<*>
        val graphController = owner?.animController?.graphAnimController
        if (graphController == null || parameterName.isBlank()) {
            onApplied(false)
            end(false)
            return
        }

        previousValue = graphController.getGraphParameter(parameterName)
        // A null previous value counts as absent, so RESTORE_PREVIOUS then leaves the new value in
        // place rather than clearing it.
        hadPreviousValue = previousValue != null
        graphController.setGraphParameter(parameterName, value)
        onApplied(true)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        // If the owner no longer has a graph controller by the time the task is destroyed, nothing
        // is restored.
        val owner = spec.asc.owner as? IEntityAnimatable<*> ?: return
        val graphController = owner.animController?.graphAnimController ?: return
        when (restoreMode) {
            RestoreMode.RESTORE_PREVIOUS -> {
                val restored = previousValue
                if (hadPreviousValue && restored != null) {
                    graphController.setGraphParameter(parameterName, restored)
                }
            }

            RestoreMode.SET_FALLBACK -> {
                val fallback = fallbackValue
                // SET_FALLBACK with a null fallback leaves the applied value in place, the same as
                // KEEP.
                if (fallback != null) {
                    graphController.setGraphParameter(parameterName, fallback)
                }
            }

            RestoreMode.KEEP -> Unit
        }
    }
}
