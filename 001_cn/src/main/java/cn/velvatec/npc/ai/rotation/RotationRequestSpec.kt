package cn.velvatec.npc.ai.rotation

/** A rotation request as a caller submits it; the core gives it an id and a submit tick. */
sealed class RotationRequestSpec {
    abstract val owner: String
    abstract val axes: Map<RotationAxis, RotationAxisRequest>
    abstract val type: RotationRequestType

    /**
     * Its axes hold one-shot axis requests only. Submitting it takes those axes from older
     * one-shots of every owner, not just its own.
     */
    data class OneShot(
        override val owner: String,
        override val axes: Map<RotationAxis, RotationAxisRequest.OneShot>,
    ) : RotationRequestSpec() {
        override val type: RotationRequestType get() = RotationRequestType.ONE_SHOT
    }

    /** Lives until [expiresAtTick] (game time), unless cancelled or replaced by its owner first. */
    data class Continuous(
        override val owner: String,
        override val axes: Map<RotationAxis, RotationAxisRequest.Continuous>,
        val expiresAtTick: Long,
    ) : RotationRequestSpec() {
        override val type: RotationRequestType get() = RotationRequestType.CONTINUOUS
    }
}
