/*
 * Buffers player input tags, one entry per resolved tag with an expiry tick, and later turns one
 * buffered entry into a route decision. `offer` asks the companion `match` how to treat the tag
 * against the active windows. A matching window route gives a direct-route entry cached for 0.1
 * seconds. Otherwise the strongest pre-input config gives a plain entry, and with neither nothing
 * is stored. `consumeRoute` drops expired entries, then returns the best direct entry or else the
 * best window-route/input pairing, removing only that entry. `offer`, `consumeRoute` and `clear`
 * all share the one tag-keyed map.
 */
package cn.velvatec.action.input

import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import java.util.UUID
import kotlin.math.ceil

/**
 * 按 Tag 缓存的行为输入。
 *
 * 同一个 Tag 只保留一份缓存，新的 sequence 会覆盖旧值。
 */
class ActionInputBuffer {
    /**
     * A direct entry is one where `directRouteWindowId` and `directRoute` are both non-null;
     * `match` sets them together, and a pre-input entry leaves both null.
     */
    private data class BufferedInput(
        val tag: String,
        val sequence: Long,
        val priority: Int,
        val expiresAtTick: Long,
        val directRouteWindowId: UUID?,
        val directRoute: ActionInputRouteConfig?,
    )

    /**
     * Keyed by the resolved tag, so each tag holds at most one entry; iteration follows insertion
     * order, which decides ties in the later max searches because `maxWithOrNull` keeps the first
     * of equal elements.
     */
    private val bufferedByTag = LinkedHashMap<String, BufferedInput>()

    internal fun offer(
        match: ActionInputOfferMatch,
        sequence: Long,
        gameTick: Long,
    ): Boolean {
        /**
         * Seconds become whole ticks, rounded up with a floor of one: 0.1 s gives 2.0 and so 2
         * ticks, 0.12 s gives 2.4 and so 3 ticks, and 0 s or less gives 1 tick. An entry stored at
         * tick 100 with 2 ticks expires at 102.
         */
        val cacheTicks = ceil(match.cacheSeconds * TICKS_PER_SECOND).toLong().coerceAtLeast(1L)
        val buffered = BufferedInput(
            tag = match.resolvedTag,
            sequence = sequence,
            priority = match.priority,
            expiresAtTick = gameTick + cacheTicks,
            directRouteWindowId = match.directRouteWindowId,
            directRoute = match.directRoute,
        )
        /**
         * The last offer for a tag wins, whatever its sequence compared with the replaced entry;
         * the old entry is only used for the trace.
         */
        val replaced = bufferedByTag.put(match.resolvedTag, buffered)
        if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
            actionInputLogger.debug(
                "[ActionInputTrace] stage=buffer_store " +
                    "input={} server_sequence={} priority={} cache_seconds={} cache_ticks={} " +
                    "stored_tick={} expires_tick={} replaced_sequence={} buffer_size={}",
                buffered.tag,
                buffered.sequence,
                buffered.priority,
                match.cacheSeconds,
                cacheTicks,
                gameTick,
                buffered.expiresAtTick,
                replaced?.sequence ?: 0L,
                bufferedByTag.size,
            )
        }
        /**
         * Once a match exists the input is always stored; a false result comes only from the
         * public overload when `match` finds nothing.
         */
        return true
    }

    /**
     * 接收玩家输入，只缓存可映射到当前激活窗口的输入。
     */
    fun offer(activeWindows: List<ActionWindow>, inputTag: String, sequence: Long, gameTick: Long): Boolean {
        // `match` returns null when no active route accepts the tag and no active window has a
        // pre-input config, so such input is dropped rather than buffered.
        val match = match(activeWindows, inputTag) ?: return false
        return offer(match, sequence, gameTick)
    }

    /**
     * 在特定帧有缓存的输入时读取要执行的路由
     * - 有直接路由的输入优先于字面路由
     * - 字面路由需要路由窗口有缓存输入才能生效（先在范围内匹配才能生效）
     */
    fun consumeRoute(activeWindows: List<ActionWindow>, gameTick: Long): ActionInputRouteDecision? {
        // Expiry is strict: with expiry at 102 the entry can still be consumed at tick 102 and is
        // dropped at 103. `filter` copies the expired entries into a list first, so removing them
        // does not alter the map while its values are being iterated.
        bufferedByTag.values.filter { it.expiresAtTick < gameTick }.forEach { input ->
            bufferedByTag.remove(input.tag)
            if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
                actionInputLogger.debug(
                    "[ActionInputTrace] stage=buffer_expire " +
                        "input={} server_sequence={} expires_tick={} observed_tick={} overdue_ticks={}",
                    input.tag,
                    input.sequence,
                    input.expiresAtTick,
                    gameTick,
                    gameTick - input.expiresAtTick,
                )
            }
        }

        // Direct entries rank by input priority, then by the larger sequence. `activeWindows` is
        // not consulted here, so a direct entry is chosen from what `offer` recorded.
        val direct = bufferedByTag.values
            .asSequence()
            .filter { it.directRouteWindowId != null && it.directRoute != null }
            .maxWithOrNull(compareBy<BufferedInput> { it.priority }.thenBy { it.sequence })
        if (direct != null) {
            bufferedByTag.remove(direct.tag)
            if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
                actionInputLogger.debug(
                    "[ActionInputTrace] stage=route_consume_direct " +
                        "game_tick={} input={} server_sequence={} source_window={} target={} target_section={} target_action={} buffer_size_after={}",
                    gameTick,
                    direct.tag,
                    direct.sequence,
                    direct.directRouteWindowId,
                    direct.directRoute?.target,
                    direct.directRoute?.targetSection,
                    direct.directRoute?.targetAction,
                    bufferedByTag.size,
                )
            }
            // Both `requireNotNull` calls hold because the filter above only kept entries where
            // both fields are non-null.
            return ActionInputRouteDecision(
                resolvedTag = direct.tag,
                sequence = direct.sequence,
                sourceWindowId = requireNotNull(direct.directRouteWindowId),
                route = requireNotNull(direct.directRoute),
            )
        }

        // 路由扫描：先收集所有声明了路由的激活窗口
        val routeWindows = activeWindows.mapNotNull { window ->
            ActionInputWindowParameters.route(window)?.let { route -> window to route }
        }
        // Only builds a trace line listing the route windows and the buffered entries; it has no
        // effect on the decision.
        if (routeWindows.isNotEmpty()) {
            if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
                actionInputLogger.debug(
                    "[ActionInputTrace] stage=route_scan " +
                        "game_tick={} route_windows={} buffered={}",
                    gameTick,
                    routeWindows.joinToString(";") { (window, route) ->
                        "${window.id}:${route.inputTag}:${route.target}"
                    },
                    bufferedByTag.values.joinToString(";") { "${it.tag}:${it.sequence}:${it.expiresAtTick}" },
                )
            }
        }
        // 按窗口逐一在缓冲区中寻找匹配的输入
        val candidates = routeWindows.mapNotNull { (window, route) ->
            val input = bufferedByTag.values
                .asSequence()
                .filter { GameplayTagNameRules.matches(it.tag, route.inputTag, false) }
                .maxWithOrNull(compareBy<BufferedInput> { it.priority }.thenBy { it.sequence })
            // Each route window picks its own best matching input by priority, then sequence. One
            // buffered input can therefore appear in several candidates, but only the single
            // selected one is consumed.
            input?.let { RouteCandidate(window, route, it) }
        }
        // 按多维度综合排序选出最优候选：
        // route.priority > input.priority > input.sequence > route.inputTag.length（偏好更具体的 Tag）> trackIndex > windowId
        val selected = candidates.maxWithOrNull(
            compareBy<RouteCandidate> { it.route.priority }
                .thenBy { it.input.priority }
                .thenBy { it.input.sequence }
                .thenBy { it.route.inputTag.length }
                .thenByDescending { it.window.trackIndex }
                .thenByDescending { it.window.id.toString() },
        )
        // Because the last two keys are descending inside a max search, ties favour the lower
        // `trackIndex` and then the lexicographically smaller window id string. If no window
        // matched any buffered input, nothing is removed and the entries wait for a later tick or
        // their expiry.
        if (selected == null) {
            if (routeWindows.isNotEmpty()) {
                if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
                    actionInputLogger.debug(
                        "[ActionInputTrace] stage=route_miss " +
                            "game_tick={} reason=no_matching_buffer route_window_count={} buffer_size={}",
                        gameTick,
                        routeWindows.size,
                        bufferedByTag.size,
                    )
                }
            }
            return null
        }
        // Only the chosen input's tag is removed; other buffered inputs, including ones matched by
        // losing candidates, stay for later calls.
        bufferedByTag.remove(selected.input.tag)
        if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
            actionInputLogger.debug(
                "[ActionInputTrace] stage=route_consume " +
                    "game_tick={} input={} server_sequence={} expires_tick={} remaining_ticks={} " +
                    "route_window={} target={} target_section={} target_action={} buffer_size_after={}",
                gameTick,
                selected.input.tag,
                selected.input.sequence,
                selected.input.expiresAtTick,
                selected.input.expiresAtTick - gameTick,
                selected.window.id,
                selected.route.target,
                selected.route.targetSection,
                selected.route.targetAction,
                bufferedByTag.size,
            )
        }
        return ActionInputRouteDecision(
            resolvedTag = selected.input.tag,
            sequence = selected.input.sequence,
            sourceWindowId = selected.window.id,
            route = selected.route,
        )
    }

    /**
     * 清空全部缓存输入。
     */
    fun clear() {
        // The snapshot of entries is traced only when something is actually being discarded.
        if (bufferedByTag.isNotEmpty() && SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
            actionInputLogger.debug(
                "[ActionInputTrace] stage=buffer_clear entries={}",
                bufferedByTag.values.joinToString(";") { "${it.tag}:${it.sequence}:${it.expiresAtTick}" },
            )
        }
        bufferedByTag.clear()
    }

    /**
     * Reports the current entry count, which still includes expired entries until the next
     * `consumeRoute` call removes them.
     */
    internal fun size(): Int = bufferedByTag.size

    /**
     * Ties together a route-declaring window, its route config and the buffered input matched to
     * it, so the selection can rank on all three at once.
     */
    private data class RouteCandidate(
        val window: ActionWindow,
        val route: ActionInputRouteConfig,
        val input: BufferedInput,
    )

    /**
     * 20.0 ticks per second drive the conversion in `offer`, so a 0.1 s direct-route cache lasts 2
     * ticks.
     */
    companion object {
        // 1 秒 == 20 ticks
        const val TICKS_PER_SECOND = 20.0

        /**
         * 直达 Route 的优先级高于字面 Route，所以先看 Route，再看 PreInput。
         */
        internal fun match(activeWindows: List<ActionWindow>, inputTag: String): ActionInputOfferMatch? {
            // Matching runs on the resolved tag, and that same resolved tag is the key stored in
            // the buffer.
            val resolvedTag = GameplayTagRegistry.resolve(inputTag)
            // 处理直接 Route：要求 Route 存在且路由和 inputTag 匹配
            val directRoute = activeWindows
                .asSequence()
                .mapNotNull { window ->
                    ActionInputWindowParameters.route(window)?.let { route -> window to route }
                }
                .filter { (_, route) ->
                    GameplayTagNameRules.matches(resolvedTag, route.inputTag, false)
                }
                .maxWithOrNull(
                    compareBy<Pair<ActionWindow, ActionInputRouteConfig>> { it.second.priority }
                        .thenBy { it.second.inputTag.length }
                        .thenByDescending { it.first.trackIndex }
                        .thenByDescending { it.first.id.toString() },
                )
            // The winning route is chosen by route priority, then by the longer route `inputTag`
            // as the more specific one, then by lower `trackIndex` and smaller window id string.
            // Its tag length becomes `specificity`, and the fixed short cache means the entry must
            // be consumed within about 2 ticks.
            if (directRoute != null) {
                val (window, route) = directRoute
                return ActionInputOfferMatch(
                    resolvedTag = resolvedTag,
                    priority = route.priority,
                    specificity = route.inputTag.length,
                    cacheSeconds = DIRECT_ROUTE_FORWARD_SECONDS,
                    directRouteWindowId = window.id,
                    directRoute = route,
                )
            }

            // 处理预输入：要求 PreInput 存在并返回预输入信息
            val preInput = activeWindows
                .asSequence()
                .mapNotNull { window -> ActionInputWindowParameters.preInput(window) }
                .maxWithOrNull(
                    compareBy<ActionPreInputConfig> { it.priority }
                        .thenBy { it.cacheSeconds },
                )
            // The pre-input branch does not compare the tag with anything. Any resolved tag is
            // accepted when some active window has a pre-input config, with the highest priority
            // winning and ties going to the longer `cacheSeconds`.
            if (preInput == null) return null
            // No direct route is set, so this entry can only be consumed later by the literal
            // route scan in `consumeRoute`, and only by a route whose `inputTag` matches it.
            return ActionInputOfferMatch(
                resolvedTag = resolvedTag,
                priority = preInput.priority,
                specificity = 0,
                cacheSeconds = preInput.cacheSeconds,
            )
        }

        // 直达 Route 的输入缓冲时长（秒）
        private const val DIRECT_ROUTE_FORWARD_SECONDS = 0.1
    }
}
