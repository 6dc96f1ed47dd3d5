package cn.tallenia.spark_core.gas

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

data class AbilitySpecHandle(val id: Long)

/**
 * One ability granted to one component: the ability instance, whether it runs, the tags it holds
 * while running and its running tasks.
 */
class AbilitySpec<T : Ability>(
    val asc: AbilitySystemComponent,
    val abilityType: AbilityType<T>,
    val ability: T,
) {
    /**
     * Handles come from one counter shared by all specs, starting at 1.
     */
    private val handle = AbilitySpecHandle(nextHandle.incrementAndGet())
    val dynamicTags = GameplayTagContainer()
    /**
     * Copy-on-write, so a task can end and remove itself while tickTasks iterates.
     */
    private val tasks = CopyOnWriteArrayList<AbilityTask>()

    @Volatile
    var isActive: Boolean = false
        internal set

    @Volatile
    var activationId: AbilityActivationId = AbilityActivationId.NONE
        internal set

    /** The tag naming this ability: "ability." + its id's path with '/' as '.'. */
    val abilityTag: GameplayTag = GameplayTag("ability." + abilityType.registryKey.path.replace('/', '.'))

    fun getHandle(): AbilitySpecHandle = handle

    fun runningTasks(): List<AbilityTask> = tasks.toList()

    fun endAbility(ability: Ability, wasCancelled: Boolean = false) {
        // Only the spec's own ability instance may end it; other calls are ignored.
        if (ability !== this.ability) return
        asc.endSpec(this, wasCancelled)
    }

    internal fun startTask(task: AbilityTask) {
        if (!isActive) {
            task.end(true)
            return
        }
        tasks += task
        task.activate()
    }

    internal fun tickTasks() {
        // Iterates a snapshot, so a task started during this tick is first ticked on the next one.
        tasks.forEach { if (!it.isFinished()) it.tick() }
    }

    internal fun endTasks() {
        // Copied first, because each end() removes its task from the list through onTaskEnded.
        tasks.toList().forEach { it.end(true) }
        tasks.clear()
    }

    internal fun onTaskEnded(task: AbilityTask) {
        tasks.remove(task)
    }

    private companion object {
        val nextHandle = AtomicLong()
    }
}
