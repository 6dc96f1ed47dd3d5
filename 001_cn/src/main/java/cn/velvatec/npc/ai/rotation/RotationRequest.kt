package cn.velvatec.npc.ai.rotation

enum class RotationRequestType {
    ONE_SHOT,
    CONTINUOUS,
}

/** A request the core accepted; [expiresAtTick] is null for one-shot requests, which end when their axes are done. */
data class RotationRequest(
    val id: Long,
    val owner: String,
    val type: RotationRequestType,
    val axes: Map<RotationAxis, RotationAxisRequest>,
    val submittedAtTick: Long,
    val expiresAtTick: Long?,
) {
    /**
     * Expires on the very tick named: with expiresAtTick 100, the request is gone at game time
     * 100.
     */
    fun isExpired(gameTime: Long): Boolean = expiresAtTick != null && gameTime >= expiresAtTick
}
