package cn.tallenia.spark_core.physics.level

/** A step request the sequencer let through, with how many earlier requests it stands for. */
internal data class AcceptedPhysicsStepRequest(
    val request: PhysicsStepRequest,
    val acceptedAtNanos: Long,
    val coalescedRequestCount: Long,
)
