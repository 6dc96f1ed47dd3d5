/*
 * Common contract for runtime events, each carrying a time value and a cycle count.
 */
package cn.velvatec.action.runtime

interface ActionRuntimeEvent {
    val time: Double
    val cycle: Long
}
