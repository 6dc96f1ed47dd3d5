/*
 * Orders the physics step requests of one world across lifecycle epochs. openEpoch advances the
 * epoch, opens it and zeroes every counter, while closeEpoch advances it again so requests stamped
 * earlier no longer match. createRequest numbers requests inside an open epoch, accept takes only
 * requests newer than the last accepted one, and complete takes only those newer than the last
 * completed one while adding their substeps to a running step count. Every method is synchronized
 * on the instance, so stats reads all counters at one moment.
 */
package cn.tallenia.spark_core.physics.level

/**
 * 管理单个世界生命周期内的物理请求顺序
 *
 * 所有公共操作都在同一把锁内完成，
 * 保证创建、接收、完成和统计看到的是同一时间点的状态。
 */
internal class PhysicsStepSequencer {

    /**
     * Requests carry the epoch they were created in, and any mismatch with this value marks them
     * stale.
     */
    private var worldEpoch: Long = 0L
    private var epochOpen = false

    private var nextRequestSequence: Long = 0L
    private var lastAcceptedRequestSequence: Long = 0L
    private var lastCompletedRequestSequence: Long = 0L

    private var physicsStepSequence: Long = 0L

    private var coalescedRequestCount: Long = 0L
    private var maxObservedRequestLagNanos: Long = 0L
    private var staleRequestCount: Long = 0L
    private var rejectedRequestCount: Long = 0L
    private var failedBatchCount: Long = 0L

    @Synchronized
    fun openEpoch(): Long {
        // For example, an epoch closed at 5 reopens as 6, so requests from epoch 4 or 5 mismatch.
        worldEpoch += 1L
        epochOpen = true

        nextRequestSequence = 0L
        lastAcceptedRequestSequence = 0L
        lastCompletedRequestSequence = 0L

        physicsStepSequence = 0L

        coalescedRequestCount = 0L
        maxObservedRequestLagNanos = 0L
        staleRequestCount = 0L
        rejectedRequestCount = 0L
        failedBatchCount = 0L

        return worldEpoch
    }

    @Synchronized
    fun closeEpoch(): Long {
        epochOpen = false
        // Advancing the epoch on close makes in-flight requests stale even though the counters
        // keep their values until the next open.
        worldEpoch += 1L
        return worldEpoch
    }

    @Synchronized
    fun createRequest(
        gameTick: Long,
        requestedAtNanos: Long
    ): PhysicsStepRequest? {
        // No sequence number is used up while closed; the call only counts as rejected.
        if (!epochOpen) {
            rejectedRequestCount += 1L
            return null
        }

        nextRequestSequence += 1L

        return PhysicsStepRequest(
            requestSequence = nextRequestSequence,
            gameTick = gameTick,
            requestedAtNanos = requestedAtNanos,
            worldEpoch = worldEpoch
        )
    }

    @Synchronized
    fun recordSendFailure(request: PhysicsStepRequest) {
        // A send failure in the current epoch counts as rejected, and one from an earlier epoch
        // counts as stale.
        if (request.worldEpoch == worldEpoch) {
            rejectedRequestCount += 1L
        } else {
            staleRequestCount += 1L
        }
    }

    @Synchronized
    fun accept(
        request: PhysicsStepRequest,
        acceptedAtNanos: Long
    ): AcceptedPhysicsStepRequest? {
        if (!epochOpen || request.worldEpoch != worldEpoch) {
            staleRequestCount += 1L
            return null
        }

        // An equal or lower sequence is a duplicate or was overtaken by a newer accepted request.
        if (request.requestSequence <= lastAcceptedRequestSequence) {
            staleRequestCount += 1L
            return null
        }

        // Sequence numbers skipped since the last acceptance are counted as coalesced: last
        // accepted 3 and request 7 gives 3 (4, 5 and 6).
        val coalesced = (
                request.requestSequence -
                        lastAcceptedRequestSequence -
                        1L
                ).coerceAtLeast(0L)

        coalescedRequestCount += coalesced
        lastAcceptedRequestSequence = request.requestSequence

        // Lag is clamped at zero, so an accept time earlier than the request time never records a
        // negative lag.
        maxObservedRequestLagNanos = maxOf(
            maxObservedRequestLagNanos,
            (
                    acceptedAtNanos -
                            request.requestedAtNanos
                    ).coerceAtLeast(0L)
        )

        return AcceptedPhysicsStepRequest(
            request = request,
            acceptedAtNanos = acceptedAtNanos,
            coalescedRequestCount = coalesced
        )
    }

    @Synchronized
    fun complete(
        accepted: AcceptedPhysicsStepRequest,
        completedAtNanos: Long,
        substeps: Int
    ): PhysicsStepCompletion? {
        // Throws IllegalArgumentException before any counter changes.
        require(substeps > 0) {
            "substeps must be positive"
        }

        val request = accepted.request

        if (!epochOpen || request.worldEpoch != worldEpoch) {
            staleRequestCount += 1L
            return null
        }

        // Completion is tracked apart from acceptance, so each accepted request completes at most
        // once and out of order completions are dropped.
        if (request.requestSequence <= lastCompletedRequestSequence) {
            staleRequestCount += 1L
            return null
        }

        // Counts substeps, not requests: at 10 with 4 substeps this becomes 14, which the
        // completion reports.
        physicsStepSequence += substeps.toLong()
        lastCompletedRequestSequence = request.requestSequence

        return PhysicsStepCompletion(
            requestSequence = request.requestSequence,
            gameTick = request.gameTick,
            worldEpoch = request.worldEpoch,
            completedAtNanos = completedAtNanos,
            physicsStepSequence = physicsStepSequence,
            substeps = substeps
        )
    }

    @Synchronized
    fun fail(
        accepted: AcceptedPhysicsStepRequest
    ) {
        // Unlike accept and complete, this does not check epochOpen and only compares epochs.
        if (accepted.request.worldEpoch == worldEpoch) {
            failedBatchCount += 1L
        } else {
            staleRequestCount += 1L
        }
    }

    @Synchronized
    fun stats(): PhysicsStepSequenceStats {
        return PhysicsStepSequenceStats(
            worldEpoch = worldEpoch,
            epochOpen = epochOpen,
            nextRequestSequence = nextRequestSequence,
            lastAcceptedRequestSequence =
                lastAcceptedRequestSequence,
            lastCompletedRequestSequence =
                lastCompletedRequestSequence,
            physicsStepSequence = physicsStepSequence,
            coalescedRequestCount = coalescedRequestCount,
            maxObservedRequestLagNanos =
                maxObservedRequestLagNanos,
            staleRequestCount = staleRequestCount,
            rejectedRequestCount = rejectedRequestCount,
            failedBatchCount = failedBatchCount
        )
    }
}
