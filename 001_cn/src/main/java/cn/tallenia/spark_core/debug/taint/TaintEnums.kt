package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/** Which part of a tick an event was recorded in. */
@Serializable
enum class TickPhase { PRE, TICK, POST }

/** The kind of thread that made a call, from its name. */
@Serializable
enum class ThreadType { GAME, RENDER, NETWORK, PHYSICS, UNKNOWN }

/**
 * The analyzer checks HIGH first, then MEDIUM, and falls back to LOW.
 */
@Serializable
enum class ConflictSeverity { LOW, MEDIUM, HIGH }

/**
 * Serialized by constant name, so renaming a constant changes how it is written.
 */
@Serializable
enum class AnomalyType {
    /** One target's value is written from more than one kind of thread. */
    CROSS_THREAD_WRITE,

    /** One target's value flips back and forth between values. */
    VALUE_OSCILLATION,
}

/** Marks the wildcard-based instrumentation API, whose matching may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalWildcardEngine
