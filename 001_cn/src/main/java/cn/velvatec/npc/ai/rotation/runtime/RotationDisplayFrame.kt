package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationPose

/** The pose an entity shows: last tick's and this tick's, which drawing interpolates between. */
data class RotationDisplayFrame(
    val previous: RotationPose,
    val current: RotationPose,
)

/** A frame as the server published it under [version]; the client keeps the newest one. */
data class SyncedRotationState(
    val version: Int,
    val frame: RotationDisplayFrame,
)
