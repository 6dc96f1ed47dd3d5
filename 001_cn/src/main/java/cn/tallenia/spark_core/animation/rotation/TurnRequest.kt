package cn.tallenia.spark_core.animation.rotation

/**
 * 代表未完成的转身动作请求的枚举。
 *
 * 此枚举由 [TurnInPlaceController] 生成，由上层读取。
 * 请求会持续直到上层显式消费。
 *
 * @property LEFT_90 请求向左转90度。
 * @property RIGHT_90 请求向右转90度。
 * @property LEFT_180 请求向左转180度。
 * @property RIGHT_180 请求向右转180度。
 * @property NONE 无待处理请求。用于清除/重置状态。
 */
enum class TurnRequest {
    /** 无待处理转身请求 */
    NONE,

    /** 请求左转90度 */
    LEFT_90,

    /** 请求右转90度 */
    RIGHT_90,

    /** 请求左转180度 */
    LEFT_180,

    /** 请求右转180度 */
    RIGHT_180;

    /**
     * 获取参数值（用作原始值用于条件匹配）。
     *
     * - NONE = 0
     * - LEFT_90 = 1
     * - RIGHT_90 = 2
     * - LEFT_180 = 3
     * - RIGHT_180 = 4
     */
    fun toParamValue(): Int = when (this) {
        NONE -> 0
        LEFT_90 -> 1
        RIGHT_90 -> 2
        LEFT_180 -> 3
        RIGHT_180 -> 4
    }

    /**
     * 获取此转身请求的角度。
     *
     * 返回值始终为正数。
     * - 90度转身 → 90.0F
     * - 180度转身 → 180.0F
     * - NONE → 0.0F
     */
    fun getAngle(): Float = when (this) {
        NONE -> 0f
        LEFT_90, RIGHT_90 -> 90f
        LEFT_180, RIGHT_180 -> 180f
    }

    /**
     * 判断是否为左转。
     *
     * @return 左转返回 true，否则返回 false
     */
    fun isLeft(): Boolean = this == LEFT_90 || this == LEFT_180

    companion object {
        /**
         * 通过参数值创建转身请求。
         *
         * @param value 参数值
         * @return 对应的 TurnRequest
         */
        fun fromParamValue(value: Int): TurnRequest = when (value) {
            1 -> LEFT_90
            2 -> RIGHT_90
            3 -> LEFT_180
            4 -> RIGHT_180
            else -> NONE
        }

        /**
         * 通过字符串创建转身请求。
         *
         * @param value 字符串值（left90, right90, left180, right180, none）
         * @return 对应的 TurnRequest
         */
        fun fromString(value: String): TurnRequest = when (value.lowercase()) {
            "left90" -> LEFT_90
            "right90" -> RIGHT_90
            "left180" -> LEFT_180
            "right180" -> RIGHT_180
            else -> NONE
        }
    }
}
