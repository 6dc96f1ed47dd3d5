package cn.velvatec.action.runtime

import java.util.UUID

/**
 * Identity of one playing action instance; its text form is the UUID.
 */
@JvmInline
value class PlaybackInstanceId(val value: UUID) {
    /**
     * The bare UUID text; ActionTagRuntime builds its tag source names from it.
     */
    override fun toString(): String = value.toString()

    companion object {
        fun random(): PlaybackInstanceId = PlaybackInstanceId(UUID.randomUUID())
    }
}
