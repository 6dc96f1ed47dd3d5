/*
 * Builds and matches playback request identifiers: server sessions get a "server:"-prefixed token
 * from clock session id and request sequence, non-server tokens pass through trimmed, and request
 * keys prefer a token over the sequence.
 */
package cn.velvatec.action.runtime

/**
 * 服务器权威播放请求写入同一个可回传字段时必须使用稳定命名空间，
 * 避免普通客户端 token 被误认为服务器时钟会话。
 */
internal fun authoritativeActionPlaybackToken(clockSessionId: Long, requestSequence: Long): String? {
    // A session id of 0 or a sequence of -1 yields null instead of a token.
    if (clockSessionId <= 0L || requestSequence <= 0L) {
        return null
    }
    return "server:$clockSessionId:$requestSequence"
}

internal fun isAuthoritativeActionPlaybackToken(token: String): Boolean =
    token.trim().startsWith("server:")

/**
 * 已有的非服务器 token 原样保留；否则仅在服务器端按会话 id 与请求序列号
 * 生成新的权威 token，客户端返回 null。
 */
internal fun actionPlaybackTokenForNewSession(
    existingToken: String,
    serverSide: Boolean,
    clockSessionId: Long,
    requestSequence: Long
): String? {
    val normalizedExisting = existingToken.trim()
    // A blank or server-prefixed existing token falls through here, so the server mints a fresh
    // token for the new session.
    if (normalizedExisting.isNotEmpty() && !isAuthoritativeActionPlaybackToken(normalizedExisting)) {
        return normalizedExisting
    }
    if (!serverSide) {
        return null
    }
    return authoritativeActionPlaybackToken(clockSessionId, requestSequence)
}

/**
 * 请求 key：有非空 token 时以 token 为准，否则退回请求序列号。
 */
internal fun actionPlaybackRequestKey(requestSequence: Long, requestToken: String): String {
    val normalizedToken = requestToken.trim()
    // The prefixes keep token "5" ("token:5") apart from sequence 5 ("sequence:5").
    return if (normalizedToken.isNotEmpty()) "token:$normalizedToken" else "sequence:$requestSequence"
}

internal fun sameActionPlaybackRequest(
    firstSequence: Long,
    firstToken: String,
    secondSequence: Long,
    secondToken: String
): Boolean =
    actionPlaybackRequestKey(firstSequence, firstToken) == actionPlaybackRequestKey(secondSequence, secondToken)
