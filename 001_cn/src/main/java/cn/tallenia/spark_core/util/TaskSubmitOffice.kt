package cn.tallenia.spark_core.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Takes tasks for a worker (the physics level) and runs them at its phases: keyed tasks run at
 * every pass of their phase until removed, immediate tasks run once.
 */
interface TaskSubmitOffice {
    val taskMap: ConcurrentHashMap<PPhase, ConcurrentHashMap<String, () -> Unit>>
    val immediateQueue: ConcurrentHashMap<PPhase, ConcurrentLinkedDeque<() -> Unit>>

    fun submitTask(id: String, phase: PPhase = PPhase.PRE, task: () -> Unit) {
        // Submitting an id already used in that phase replaces its task.
        taskMap.getOrPut(phase) { ConcurrentHashMap() }[id] = task
    }

    fun removeTask(id: String, phase: PPhase = PPhase.PRE) {
        taskMap[phase]?.remove(id)
    }

    fun submitImmediateTask(phase: PPhase = PPhase.PRE, task: () -> Unit) {
        immediateQueue.getOrPut(phase) { ConcurrentLinkedDeque() }.add(task)
    }

    fun processTasks(phase: PPhase) {
        // Keyed tasks run before immediate ones, in no set order among themselves.
        taskMap[phase]?.values?.forEach { it() }
        val queue = immediateQueue[phase] ?: return
        // Drains until empty, so immediate tasks added during this pass also run in it. A throwing
        // task ends the pass.
        while (true) {
            val task = queue.pollFirst() ?: break
            task()
        }
    }
}
