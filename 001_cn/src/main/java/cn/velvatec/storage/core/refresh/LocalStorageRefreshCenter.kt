/*
 * Broadcasts board refresh requests to registered handlers in registration order. Callers either
 * pass an official-change result, which is forwarded only when it succeeded and has changes, or a
 * board and id, which get a synthesized successful result.
 */
package cn.velvatec.storage.core.refresh

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.core.sync.LocalStorageResult
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 本地看板的刷新途径与原因。
 *
 * 事件集中发布给已注册的 Handler；单个 Handler 出错只记录日志，不影响其余 Handler。
 */
object LocalStorageRefreshCenter {
    /**
     * The copy-on-write list lets notify iterate a snapshot while handlers register or unregister
     * concurrently, even from inside a refresh call.
     */
    private val handlers = CopyOnWriteArrayList<Handler>()

    fun register(handler: Handler): AutoCloseable {
        handlers.add(handler)
        // Closing the returned handle removes the handler; if the same handler was registered
        // twice, each close removes one entry.
        return AutoCloseable { handlers.remove(handler) }
    }

    /** 成功且有变化时发出一次通知。 */
    fun notifyAfterOfficialChange(result: LocalStorageResult, reason: String) {
        // Failed results and successful ones with an empty changes list are dropped, so handlers
        // never see no-op writes.
        if (!result.ok || result.changes.isEmpty()) return
        notify(
            Request(
                board = result.ref.board,
                id = result.ref.id,
                slot = result.ref.slot,
                action = result.action,
                reason = reason,
                result = result
            )
        )
    }

    /** 按看板和 id 直接发出变更通知，附带一个成功的结果。 */
    fun notifyBoardChange(
        board: LocalStorageBoard,
        id: String,
        action: LocalStorageAction,
        reason: String,
        slot: String = "main"
    ) {
        notify(
            Request(
                board = board,
                id = id,
                slot = slot,
                action = action,
                reason = reason,
                result = LocalStorageResult(LocalStorageRef(board, id, slot), action, true)
            )
        )
    }

    private fun notify(request: Request) {
        // Each handler runs in turn on the caller's thread; an exception is logged with its
        // message or class name and the loop continues.
        handlers.forEach { handler ->
            runCatching { handler.refresh(request) }
                .onFailure { logger.warn("local_storage.refresh failed board={} id={} action={} reason={} error={}", request.board, request.id, request.action, request.reason, it.message ?: it.javaClass.simpleName) }
        }
    }

    data class Request(
        val board: LocalStorageBoard,
        val id: String,
        val slot: String,
        val action: LocalStorageAction,
        val reason: String,
        val result: LocalStorageResult? = null
    )

    fun interface Handler {
        fun refresh(request: Request)
    }

    private val logger: Logger = LoggerFactory.getLogger("DBE NPC/StorageRefresh")
}
