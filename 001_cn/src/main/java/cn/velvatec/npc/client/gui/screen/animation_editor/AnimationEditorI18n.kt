/*
 * Resolves the animation editor's UI strings. Each short key is prefixed and looked up through
 * Minecraft's translation system. When the active language has no entry, the text comes from a
 * built-in Chinese table of exact keys, or else from a label built word by word out of the key's
 * last segment. text follows that whole chain and fills in arguments, while component returns a
 * translatable component that has no fallback. The on/off, yes/no and track-name helpers and the
 * top-level aeText all go through text.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.network.chat.Component
import java.util.Locale

object AnimationEditorI18n {

    /**
     * Joined to every short key with a dot, so "title" is looked up as
     * "screen.dbe_npc.animation_editor.title".
     */
    private const val PREFIX = "screen.dbe_npc.animation_editor"
    /**
     * Keyed by the short key without PREFIX. Values may hold "%s" slots that formatFallback fills
     * from the caller's args.
     */
    private val fallbackExact: Map<String, String> = mapOf(
        "title" to "动画编辑器",
        "title.short" to "动画编辑",
        "field.custom_fields" to "自定义字段",
        "command.save" to "保存",
        "command.save_dirty" to "保存 *",
        "command.more" to "重置布局",
        "command.reset_layout" to "恢复默认布局",
        "navigator.actions" to "Action",
        "action.create" to "新建",
        "action.create.tooltip" to "将当前动画和通知保存为 Action",
        "action.open" to "打开",
        "action.copy" to "复制",
        "action.delete" to "删除",
        "action.empty" to "暂无 Action",
        "action.status.category_failed" to "Action 分类读取失败",
        "action.category.create" to "新建组",
        "action.category.create.tooltip" to "创建仅用于整理列表的本地分组",
        "action.category.rename" to "重命名组",
        "action.category.delete" to "删除组",
        "action.category.move_to" to "移入分组",
        "action.category.unassign" to "移出分组",
        "action.category.created" to "已创建分组：%s",
        "action.category.renamed" to "已重命名分组：%s",
        "action.category.deleted" to "已删除分组：%s",
        "action.category.moved" to "已更新分组：%s",
        "action.status.created" to "Action 已创建",
        "action.status.created_named" to "已创建新 Action：%s",
        "action.status.opened" to "已打开 Action：%s",
        "action.status.saved" to "Action 已保存：%s",
        "action.status.copied" to "Action 已复制",
        "action.status.deleted" to "Action 已删除",
        "action.status.select_first" to "请先选择 Action",
        "action.status.missing" to "Action 文件不存在",
        "action.status.model_mismatch" to "Action 绑定的模型与当前模型不一致",
        "action.status.animation_missing" to "找不到 Action 绑定的动画：%s",
        "action.status.failed" to "Action 操作失败",
        "action.status.segment_selected" to "已选中 Action 动画片段",
        "action.status.blend_updated" to "Action 混合时间已更新",
        "action.status.root_motion_updated" to "Action 根运动设置已更新",
        "action.segment_list" to "动画片段",
        "action.segment_empty" to "暂无动画片段",
        "action.blend" to "混合",
        "action.enter_time" to "进入时间（秒）",
        "action.exit_time" to "退出时间（秒）",
        "curve.interpolation.linear" to "线性",
        "curve.interpolation.smooth" to "平滑",
        "curve.interpolation.step" to "阶梯",
        "curve.interpolation.control" to "插值方式：%s",
        "curve.interpolation.tooltip" to "切换 Action 混合曲线的插值方式",
        "status.curve_interpolation" to "曲线插值已切换为：%s",
        "curve.scope.descendants" to "含子级",
        "curve.scope.self_only" to "仅本身",
        "curve.scope.descendants_short" to "子级",
        "curve.scope.self_only_short" to "本身",
        "curve.scope.tooltip" to "选择这条曲线影响当前骨骼，还是同时影响子骨骼",
        "curve.copy_to_bone" to "复制曲线到骨骼",
        "curve.copy_to_bone.disabled" to "请选择可以复制的 Action 曲线",
        "status.curve_scope" to "曲线影响范围：%s",
        "status.curve_copy_choose_bone" to "正在复制 %s，请点击目标骨骼",
        "status.curve_copied_to_bone" to "曲线已复制到骨骼：%s",
        "status.curve_copy_target_exists" to "目标骨骼已经有曲线：%s",
        "status.curve_copy_same_bone" to "不能复制到原骨骼",
        "status.curve_copy_cancelled" to "已取消曲线复制",
        "status.curve_copy_failed" to "曲线复制失败",
        "action.root_motion" to "根运动",
        "action.root_motion_enabled" to "启用：%s",
        "action.root_motion_weight" to "根运动比例",
        "curve.root_motion_weight" to "根运动权重",
        "curve.head_look_animation_weight" to "头部动画占比",
        "action.root_yaw_scale" to "RootYaw 比例",
        "action.vanilla_movement_retention" to "原版移动保留率",
        "action.root_bone" to "根骨骼",
        "action.tag_rules" to "标签规则",
        "action.tag_rules.tooltip" to "编辑当前 Action 的标签判定与执行规则",
        "action.tag_rules.expand" to "标签规则：展开",
        "action.tag_rules.collapse" to "标签规则：收起",
        "action.tag.identity" to "Action 分类标签",
        "action.tag.activation_all" to "启动时角色必须具有",
        "action.tag.activation_any" to "启动时角色至少具有一个",
        "action.tag.activation_none" to "启动时角色禁止具有",
        "action.tag.granted" to "执行时给角色添加",
        "action.tag.blocked" to "阻拦这些 Action",
        "action.tag.cancelled" to "打断这些 Action",
        "action.tag.interrupters" to "允许这些 Action 打断",
        "action.tag.interruptible" to "允许被打断：%s",
        "action.tag.section_rules" to "Section 标签规则",
        "action.tag.section_name" to "Section 名称",
        "action.tag.section_all" to "进入时角色必须具有",
        "action.tag.section_any" to "进入时角色至少具有一个",
        "action.tag.section_none" to "进入时角色禁止具有",
        "action.status.tag_rules_updated" to "标签规则已更新",
        "value.yes" to "是",
        "value.no" to "否",
        "inspector.action" to "Action 详情",
        "common.on" to "开",
        "common.off" to "关",
        "common.yes" to "是",
        "common.no" to "否",
        "status.clean" to "未修改",
        "status.dirty" to "已修改",
        "status.ready" to "就绪",
        "status.footer" to "%s | %s秒 | %s",
        "timeline_root.notifies" to "通知",
        "timeline_root.curves" to "曲线",
        "timeline_root.additive_layer_tracks" to "叠加层轨道",
        "timeline_root.attributes" to "属性",
        "timeline.track" to "轨道 %s",
        "viewport.toolbar.view.tooltip" to "视图: %s",
        "viewport.toolbar.camera.tooltip" to "相机: %s",
        "viewport.toolbar.projection.tooltip" to "投影: %s",
        "right_tab.details" to "详情",
        "right_tab.preview" to "预览",
        "inspector.node_title" to "节点：%s",
        "field.node_type" to "节点类型",
        "field.time" to "时间",
        "field.time_range" to "起点-终点(时长)",
        "summary.time_seconds" to "%s秒",
        "summary.duration_seconds" to "%s秒",
        "summary.time_frame" to "%s秒 / 第%s帧",
        "summary.duration_frame" to "%s秒 / %s帧",
        "summary.time_range" to "%s - %s（%s）",
        "node_type.notify" to "通知",
        "node_type.notify_state" to "持续通知",
        "show_flag.bounds" to "边界",
        "preview_projection.perspective" to "透视",
        "preview_projection.short.perspective" to "透视",
        "preview_projection.front" to "前",
        "preview_projection.back" to "后",
        "preview_projection.left" to "左",
        "preview_projection.right" to "右",
        "preview_projection.top" to "上",
        "preview_projection.bottom" to "下",
        "preview_projection.short.front" to "前",
        "preview_projection.short.back" to "后",
        "preview_projection.short.left" to "左",
        "preview_projection.short.right" to "右",
        "preview_projection.short.top" to "上",
        "preview_projection.short.bottom" to "下"
    )

    /**
     * Word table used by fallbackToken. Matching is case-sensitive against the split key words, so
     * only lowercase words like these are replaced.
     */
    private val fallbackTokens: Map<String, String> = mapOf(
        "animation" to "动画",
        "editor" to "编辑器",
        "timeline" to "时间轴",
        "root" to "根",
        "notifies" to "通知",
        "notify" to "通知",
        "curves" to "曲线",
        "curve" to "曲线",
        "track" to "轨道",
        "tracks" to "轨道",
        "attributes" to "属性",
        "additive" to "叠加",
        "layer" to "层",
        "status" to "状态",
        "clean" to "未修改",
        "dirty" to "已修改",
        "view" to "视图",
        "camera" to "相机",
        "projection" to "投影",
        "perspective" to "透视",
        "bounds" to "边界",
        "save" to "保存",
        "more" to "重置布局",
        "tooltip" to "提示",
        "button" to "按钮",
        "field" to "字段",
        "name" to "名称",
        "type" to "类型",
        "category" to "分类",
        "preview" to "预览",
        "settings" to "设置",
        "navigator" to "导航",
        "inspector" to "检查器",
        "menu" to "菜单",
        "command" to "命令",
        "transport" to "播放控制",
        "jump" to "跳转",
        "start" to "起点",
        "end" to "终点",
        "step" to "步进",
        "forward" to "前进",
        "back" to "后退"
    )

    /**
     * Unlike text, nothing from the fallback tables is used here, so a key missing from the
     * language shows as its full prefixed key.
     */
    fun component(key: String, vararg args: Any?): Component =
        Component.translatable("$PREFIX.$key", *args)

    fun text(key: String, vararg args: Any?): String {
        val fullKey = "$PREFIX.$key"
        // Minecraft returns the key itself as the string when the language has no entry, so an
        // unchanged fullKey marks a missing translation.
        val translated = Component.translatable(fullKey, *args).string
        // If a translation happens to equal its own full key, it is also treated as missing.
        // Lookup order is translation, then fallbackExact, then a label derived from the key.
        return if (translated != fullKey) translated else formatFallback(fallbackExact[key] ?: fallback(key), args)
    }

    /**
     * "menu.disabled" has no entry in fallbackExact, so without a translation this goes through
     * the derived label for "disabled".
     */
    fun disabled(label: String): String = text("menu.disabled", label)

    fun onOff(value: Boolean): String = text(if (value) "common.on" else "common.off")

    fun yesNo(value: Boolean): String = text(if (value) "common.yes" else "common.no")

    fun displayTrackName(name: String, index: Int): String {
        // Matches only when the whole trimmed name is "Track" plus a number, ignoring case and the
        // amount of whitespace. For example "track  3" gives 3. A number too large for Int makes
        // toIntOrNull return null, so the name is kept as written.
        val defaultTrackIndex = Regex("Track\\s+(\\d+)", RegexOption.IGNORE_CASE)
            .matchEntire(name.trim())
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
        // Default-style names are re-rendered through the localized "timeline.track" pattern, so
        // "Track 3" becomes "轨道 3" under the fallback table.
        if (defaultTrackIndex != null) return text("timeline.track", defaultTrackIndex)
        // A custom name is returned unchanged. Only a blank name falls back to the caller's index.
        return name.ifBlank { text("timeline.track", index) }
    }

    private fun formatFallback(value: String, args: Array<out Any?>): String {
        // With no args the value is returned as is, so any "%s" in it stays literal.
        if (args.isEmpty()) return value
        // Locale.ROOT keeps number formatting independent of the user's locale. Too few args or a
        // type mismatch makes String.format throw, and the fold below is used instead.
        return runCatching { String.format(Locale.ROOT, value, *args) }.getOrElse {
            // Replaces "%s" slots in order as literal text, with null args becoming empty strings.
            // For example "status.footer" with args ("a", 1.5) fails to format and becomes "a |
            // 1.5秒 | %s", leaving the third slot unfilled.
            args.fold(value) { acc, arg -> acc.replaceFirst("%s", arg?.toString() ?: "") }
        }
    }

    // Builds a readable label from the last key segment, e.g. "curve_copy_failed" -> "Curve Copy Failed".
    private fun fallback(key: String): String {
        // Only the segment after the last dot is used, so "transport.step_forward" becomes "步进 前进"
        // through the word table, and "menu.disabled" becomes "Disabled".
        return key
            .substringAfterLast('.')
            .split('_')
            .joinToString(" ") { token -> fallbackToken(token) }
    }

    private fun fallbackToken(token: String): String {
        // Empty words come from doubled, leading or trailing underscores. Keeping them unchanged
        // produces extra spaces in the joined label rather than an error.
        if (token.isEmpty()) return token
        fallbackTokens[token]?.let { return it }
        val first = token[0]
        // Only a lowercase first character is title-cased. Digits, uppercase letters and
        // characters without case are kept as they are, and the rest of the word is never changed.
        val upper = if (first.isLowerCase()) {
            first.titlecase(Locale.ROOT)
        } else {
            first.toString()
        }
        return upper + token.substring(1)
    }
}

/** The editor's text for [key] under the editor prefix, filled with [args]; see [AnimationEditorI18n.text]. */
internal fun aeText(key: String, vararg args: Any?): String = AnimationEditorI18n.text(key, *args)
