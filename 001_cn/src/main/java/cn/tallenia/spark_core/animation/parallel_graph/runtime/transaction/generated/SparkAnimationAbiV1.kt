/*
 * Collects the shared constants of this ABI: schema and IDL identity, domain strings, version
 * numbers, capability bits, batch and packet limits, record alignments and per-record flag bits.
 * Within each group, the flag and capability values are distinct powers of two, so they can be
 * combined with bitwise or and tested with bitwise and.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/**
 * IDL SHA-256: a891853f4b347d21554a7780236a134dc19ea017a1ac3eb711c64fbda3c68b7d
 * ABI layout: layout 1 / major 1 / minor 1
 */
object SparkAnimationAbiV1 {
    const val SCHEMA: String = "spark_animation_abi_v1"
    const val IDL_SHA256: String = "a891853f4b347d21554a7780236a134dc19ea017a1ac3eb711c64fbda3c68b7d"
    const val INTENT_TOKEN_DOMAIN: String = "spark-host-intent-v1"
    const val CANONICAL_COMMIT_TOKEN_DOMAIN: String = "spark-canonical-commit-v1"
    const val RAW_INTENT_HASH_DOMAIN: String = "spark-raw-intent-v1"
    const val SYNTHETIC_BARRIER_DOMAIN: String = "spark-synthetic-barrier-v1"
    const val ABI_MAJOR: Int = 1
    const val ABI_MINOR: Int = 1
    const val ABI_LAYOUT_VERSION: Int = 1
    /**
     * 16909060 is 0x01020304, whose four bytes appear in opposite orders under little-endian and
     * big-endian layout.
     */
    const val ABI_ENDIAN_MARKER: Int = 16909060
    /**
     * This value equals 2^40 - 1.
     */
    const val MAX_ABI_BUFFER_BYTES: Long = 1099511627775L
    const val CAP_CHECKED_UNALIGNED_LE: Long = 1L
    const val CAP_GENERATIONAL_HANDLES: Long = 2L
    const val CAP_ERROR_DRAIN_ACK: Long = 4L
    const val CAP_SYNTHETIC_CONTINUATION: Long = 8L
    const val CAP_ZERO_HANDLE_REPLAY: Long = 16L
    const val CAP_COLD_LIFECYCLE: Long = 32L
    /**
     * 59 is 1 + 2 + 8 + 16 + 32, the or of every capability bit above except CAP_ERROR_DRAIN_ACK
     * (4).
     */
    const val ADVERTISED_CAPABILITY_BITS: Long = 59L
    const val MAX_LIFECYCLE_BATCH_ITEMS: Int = 4096
    /**
     * Lifecycle, synthetic and error-drain records all use the same 8-byte alignment.
     */
    const val LIFECYCLE_RECORD_ALIGNMENT: Int = 8
    const val LIFECYCLE_ITEM_FLAG_ASSET_RETIRED: Int = 1
    const val LIFECYCLE_ITEM_FLAG_ASSET_DEFERRED: Int = 2
    const val SYNTHETIC_PACKET_MAGIC: Int = 827343187
    const val MAX_SYNTHETIC_BATCH_ITEMS: Int = 4096
    const val MAX_SYNTHETIC_EFFECTS_PER_ACK: Int = 4096
    /**
     * 16777216 bytes is 2^24, which is 16 MiB.
     */
    const val MAX_SYNTHETIC_PACKET_BYTES: Long = 16777216L
    const val SYNTHETIC_RECORD_ALIGNMENT: Int = 8
    const val SYNTHETIC_STEP_FLAG_FORCE_UPDATE: Int = 1
    const val SYNTHETIC_STEP_FLAG_PLAYBACK_RELEASE: Int = 2
    const val SYNTHETIC_STEP_FLAG_WARM_UP: Int = 4
    const val SYNTHETIC_STEP_FLAG_TELEPORTED: Int = 8
    const val SYNTHETIC_PROGRAM_FLAG_PRE_POSE: Int = 1
    const val SYNTHETIC_PROGRAM_FLAG_QUERY: Int = 2
    const val SYNTHETIC_PROGRAM_FLAG_RIG_PASS: Int = 4
    const val SYNTHETIC_PROGRAM_FLAG_RIG_MIRROR: Int = 8
    const val SYNTHETIC_PROGRAM_FLAG_FINALIZE: Int = 16
    const val SYNTHETIC_RESULT_FLAG_PENDING_STAGE: Int = 1
    const val SYNTHETIC_RESULT_FLAG_RAW_INTENT: Int = 2
    const val SYNTHETIC_RESULT_FLAG_COMMIT_RECEIPT: Int = 4
    const val SYNTHETIC_RESULT_FLAG_BARRIER_PAYLOAD: Int = 8
    const val SYNTHETIC_RESULT_FLAG_TERMINAL_PAYLOAD: Int = 16
    const val ERROR_DRAIN_FLAG_OLDEST_AVAILABLE: Int = 1
    const val ERROR_DRAIN_RECORD_ALIGNMENT: Int = 8
    /**
     * 65537 is (1 shl 16) or 1, packing ABI_MAJOR and ABI_MINOR, both 1, into one Int.
     */
    const val ABI_VERSION_PACKED: Int = 65537
    /**
     * This holds the same value as ADVERTISED_CAPABILITY_BITS.
     */
    const val CAPABILITY_BITS: Long = 59L
}
