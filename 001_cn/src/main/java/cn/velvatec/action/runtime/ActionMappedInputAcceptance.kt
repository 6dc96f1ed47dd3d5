package cn.velvatec.action.runtime

/**
 * 输入映射接受或覆盖结果。
 */
public data class ActionMappedInputAcceptance internal constructor(
    public val instanceId: PlaybackInstanceId,
    public val actionId: String,
    public val slotId: String,
    public val priority: Int,
    public val inputSequence: Long,
)
