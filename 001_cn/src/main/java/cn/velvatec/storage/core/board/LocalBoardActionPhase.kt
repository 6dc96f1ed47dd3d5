/*
 * Lifecycle stage of a board action, from reading through drafting to business checks.
 */
package cn.velvatec.storage.core.board

enum class LocalBoardActionPhase {
    READ,
    DRAFT,
    COMMIT,
    DISCARD,
    AUXILIARY,
    BUSINESS,
}
