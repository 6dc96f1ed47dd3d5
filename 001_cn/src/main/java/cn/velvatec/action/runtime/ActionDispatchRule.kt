/*
 * A rule inspects a dispatch request and may return a rejection reason string.
 */
package cn.velvatec.action.runtime

interface ActionDispatchRule {
    fun rejectionReason(request: ActionDispatchRequest): String?
}
