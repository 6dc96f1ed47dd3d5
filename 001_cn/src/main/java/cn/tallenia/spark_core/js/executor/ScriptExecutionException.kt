/*
 * Unchecked exception for script failures, keeping any underlying error as its cause.
 */
package cn.tallenia.spark_core.js.executor

class ScriptExecutionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
