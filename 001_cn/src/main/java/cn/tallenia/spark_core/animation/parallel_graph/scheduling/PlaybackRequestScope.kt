package cn.tallenia.spark_core.animation.parallel_graph.scheduling

/**
 * 播放请求的骨骼作用域。
 *
 * - [boneMask] 为空：默认全身层请求。
 * - [boneMask] 非空：局部层请求。
 * - [maskInverted] 为 true：表示 Exclude Mode（影响除 [boneMask] 外的骨骼）；为 false：表示 Only Mode（仅影响 [boneMask] 指定骨骼）。
 */
data class PlaybackRequestScope(
    val boneMask: Set<String> = emptySet(),
    val maskInverted: Boolean = false
) {
    fun isFullBody(): Boolean = boneMask.isEmpty()

    /**
     * 当两个作用域可能影响同一骨骼时返回 true。
     *
     * 当前保守策略：
     * - 两者都是 Exclude Mode 统一按冲突处理；
     * - 其余情况按骨骼集合是否存在交集判断。
     */
    fun conflictsWith(other: PlaybackRequestScope): Boolean {
        if (isFullBody() || other.isFullBody()) return true
        // Two Only masks conflict just when they share a bone, e.g. {arm} vs {ARM} conflicts
        // because matching ignores case, while {arm} vs {leg} does not.
        if (!maskInverted && !other.maskInverted) return boneMask.any { other.containsBone(it) }
        if (maskInverted && other.maskInverted) return true
        return if (maskInverted) {
            // Exclude vs Only: they overlap when the Only mask names any bone this scope does not
            // exclude.
            other.boneMask.any { !containsBone(it) }
        } else {
            boneMask.any { !other.containsBone(it) }
        }
    }

    /**
     * 当前作用域在骨骼集合上是否完全包含 [other]。
     * 不增加额外保守规则，仅按 Exclude/Only 的集合语义判断。
     */
    fun fullyCovers(other: PlaybackRequestScope): Boolean {
        if (isFullBody()) return true
        if (other.isFullBody()) return false

        return when {
            // both only: this includes a superset => this covers other
            !maskInverted && !other.maskInverted -> other.boneMask.all { containsBone(it) }
            // this exclude, other only: if this does not exclude any bone in other => cover
            maskInverted && !other.maskInverted -> other.boneMask.none { containsBone(it) }
            // this only, other exclude: other includes "all-but", so never fully covered
            !maskInverted && other.maskInverted -> false
            // both exclude: this excluded set must be a subset of other's excluded set
            else -> boneMask.all { excluded -> other.boneMask.any { it.equals(excluded, ignoreCase = true) } }
        }
    }

    fun describe(): String {
        if (isFullBody()) return "all"
        val mode = if (maskInverted) "except:" else "only:"
        // Sorting makes the text independent of set iteration order, e.g. only:arm,head.
        return mode + boneMask.sorted().joinToString(",")
    }

    private fun containsBone(boneName: String): Boolean {
        // Exact lookup first, then a case-insensitive scan, so "Head" and "head" count as the same
        // bone.
        return boneMask.contains(boneName) || boneMask.any { it.equals(boneName, ignoreCase = true) }
    }
}
