/*
 * Collects validation errors; valid means none were recorded.
 */
package cn.velvatec.notification.asset

data class NotificationLibraryValidationResult(
    val errors: List<String>
) {
    val valid: Boolean
        get() = errors.isEmpty()
}
