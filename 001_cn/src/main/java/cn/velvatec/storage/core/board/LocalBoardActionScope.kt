/*
 * Whether a board action is common to boards or specific to one.
 */
package cn.velvatec.storage.core.board

enum class LocalBoardActionScope {
    SHARED,
    BOARD_ONLY,
}
