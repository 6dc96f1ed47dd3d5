package cn.tallenia.spark_core.entity.attack

import cn.tallenia.spark_core.util.BlackBoard

/**
 * Extra data a damage source carries (given to DamageSource by a mixin).
 */
interface IDamageSourceExtraData {
    /**
     * May return null, so callers must handle a source without extra data.
     */
    fun getExtraData(): BlackBoard?
}
