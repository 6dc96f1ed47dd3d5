package cn.tallenia.spark_core.util

/**
 * When in a physics step a submitted task runs: before the step, after it, or at both points.
 */
enum class PPhase {
    PRE,
    POST,
    /**
     * In TaskSubmitOffice, ALL is its own key: its tasks run only when processTasks(ALL) is
     * called.
     */
    ALL
}
