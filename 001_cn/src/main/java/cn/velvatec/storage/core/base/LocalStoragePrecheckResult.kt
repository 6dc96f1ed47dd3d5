/*
 * Reports a precheck outcome as a flag plus messages; OK carries no messages, while failed wraps
 * exactly one message with ok set to false.
 */
package cn.velvatec.storage.core.base

/**
 * 预检查结果。
 *
 */
data class LocalStoragePrecheckResult(
  val ok: Boolean,
  val messages: List<String> = emptyList(),
) {
  companion object {
    val OK: LocalStoragePrecheckResult = LocalStoragePrecheckResult(ok = true)

    fun failed(message: String): LocalStoragePrecheckResult = LocalStoragePrecheckResult(
      ok = false,
      messages = listOf(message),
    )
  }
}
