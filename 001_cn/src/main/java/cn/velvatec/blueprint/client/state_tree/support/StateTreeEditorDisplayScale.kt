/*
 * Converts between actual screen pixels and the editor's smaller virtual space. forGuiScale picks
 * the shrink factor. virtualSize and toVirtual divide by it to map sizes and mouse positions into
 * virtual space, and the scissor helpers multiply to map edges back out.
 */
package cn.velvatec.blueprint.client.state_tree.support

import kotlin.math.ceil
import kotlin.math.floor

/**
 * 编辑画面显示缩放计算。
 *
 * 本画面只在高 GUI Scale 下缩小绘制；该类只做编辑画面内部的纯几何换算。
 */
internal object StateTreeEditorDisplayScale {
    private const val MAX_EFFECTIVE_GUI_SCALE = 2.5
    private const val MIN_EDITOR_SCALE = 0.5

    /** 根据当前 GUI Scale 选择较小的编辑倍率，并限制在可读比例内。 */
    fun forGuiScale(guiScale: Double): Double {
        // A non-finite or non-positive scale falls back to 1.0, which means no shrinking.
        if (!guiScale.isFinite() || guiScale <= 0.0) return 1.0
        // For example, GUI scale 4 gives 0.625, 2 gives 1.25 clamped to 1.0, and 6 gives about
        // 0.417 clamped to 0.5.
        return (MAX_EFFECTIVE_GUI_SCALE / guiScale).coerceIn(MIN_EDITOR_SCALE, 1.0)
    }

    /** 把实际屏幕尺寸向上取整成虚拟空间尺寸。 */
    fun virtualSize(actualSize: Int, editorScale: Double): Int {
        val scale = editorScale.coerceAtLeast(MIN_EDITOR_SCALE)
        return ceil(actualSize.coerceAtLeast(1) / scale).toInt()
    }

    /** 把鼠标输入从实际屏幕空间转换到编辑虚拟空间。 */
    fun toVirtual(value: Double, editorScale: Double): Double {
        return value / editorScale.coerceAtLeast(MIN_EDITOR_SCALE)
    }

    /** 裁剪起点向下取整。 */
    fun scissorStart(virtualValue: Int, editorScale: Double): Int {
        return floor(virtualValue * editorScale.coerceIn(MIN_EDITOR_SCALE, 1.0)).toInt()
    }

    /** 裁剪终点向上取整，保证缩放后的可视内容完整落在裁剪范围内。 */
    fun scissorEnd(virtualValue: Int, editorScale: Double): Int {
        return ceil(virtualValue * editorScale.coerceIn(MIN_EDITOR_SCALE, 1.0)).toInt()
    }
}
