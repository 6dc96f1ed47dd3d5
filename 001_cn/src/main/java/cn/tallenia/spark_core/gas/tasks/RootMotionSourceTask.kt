/*
 * Drives a root motion source made by a subclass on the owner's animation controller and reports
 * how it ended. activate builds the source through createSource, applies it and keeps the returned
 * id; each tick looks the id up, waiting while the source runs and finishing once it has finished
 * or is gone. When the source is gone, its recorded removal reason picks completed or cancelled,
 * and onDestroy removes the source by id when the task is torn down.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSourceRemovalReason
import cn.tallenia.spark_core.gas.AbilitySpec

abstract class RootMotionSourceTask(
    spec: AbilitySpec<*>,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTaskWithFinish(spec) {

    /**
     * Stays null when the owner is not animatable, so tick and onDestroy then do nothing.
     */
    private var sourceId: Int? = null
    private var sourceType: String? = null

    abstract fun createSource(animatable: IEntityAnimatable<*>): RootMotionSource

    override fun activate() {
        val animatable = spec.asc.owner.let { it as? IEntityAnimatable<*> } ?: run {
            finish(AbilityTaskResult.cancelled("missing_animatable"))
            return
        }
        val source = createSource(animatable)
        sourceType = source.javaClass.simpleName
        sourceId = animatable.animController.applyRootMotionSource(source)
        // A zero duration or an already finished source completes in the same call, before any
        // tick.
        if (source.duration == 0.0 || source.isFinished()) finish(completed(source.id, "finished_immediately"), endTask = true)
    }

    override fun tick() {
        val id = sourceId ?: return
        val animatable = spec.asc.owner.let { it as? IEntityAnimatable<*> } ?: run {
            finish(AbilityTaskResult.cancelled("missing_animatable"))
            return
        }
        val source = animatable.animController.rootMotionSources.getSource(id)
        if (source != null) {
            when {
                source.isFinished() -> finish(completed(id, "finished"))
                source.status.markedForRemoval -> finish(interrupted(id, "marked_for_removal"))
            }
            // A live source that is neither finished nor marked for removal keeps the task
            // waiting.
            return
        }
        // A missing id with no recorded removal is reported as interrupted with reason "missing".
        val removal = animatable.animController.rootMotionSources.consumeRemoval(id)
        val result = when (removal?.reason) {
            null -> interrupted(id, "missing")
            RootMotionSourceRemovalReason.FINISHED -> completed(id, "finished")
            RootMotionSourceRemovalReason.MARKED_FOR_REMOVAL -> interrupted(id, "marked_for_removal")
            RootMotionSourceRemovalReason.EXPLICIT -> interrupted(id, "removed")
            RootMotionSourceRemovalReason.CLEARED -> interrupted(id, "cleared")
        }
        finish(result)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        val id = sourceId ?: return
        val animatable = spec.asc.owner.let { it as? IEntityAnimatable<*> } ?: return
        animatable.animController.removeRootMotionSourceById(id)
    }

    /**
     * Unlike a guarded finish, this reports on every call, so each caller returns right after it.
     */
    protected fun finish(result: AbilityTaskResult, endTask: Boolean = true) {
        onFinished(result)
        if (endTask) end(ownerFinished = false)
    }

    private fun completed(id: Int, reason: String) = AbilityTaskResult.completed(
        payload = mapOf("source_id" to id, "source_type" to sourceType, "reason" to reason)
    )

    /**
     * The cancel reason gets a "root_motion_" prefix, for example "root_motion_removed".
     */
    private fun interrupted(id: Int, reason: String) = AbilityTaskResult.cancelled(
        "root_motion_$reason",
        mapOf("source_id" to id, "source_type" to sourceType, "reason" to reason)
    )
}
