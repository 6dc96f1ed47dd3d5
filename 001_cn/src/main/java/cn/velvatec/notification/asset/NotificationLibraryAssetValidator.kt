/*
 * Checks a decoded asset against the schema version, content rules and the action type registry.
 * It collects every problem instead of stopping at the first, and returns the messages with
 * duplicates removed.
 */
package cn.velvatec.notification.asset

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.registry.ActionTypeRegistry

class NotificationLibraryAssetValidator(
    private val registry: ActionTypeRegistry = ActionTypeRegistry.standard()
) {
    fun validate(asset: NotificationLibraryAsset): NotificationLibraryValidationResult {
        val errors = mutableListOf<String>()
        if (asset.schemaVersion != NotificationLibraryAsset.CURRENT_SCHEMA_VERSION) {
            errors.add("不支持的通知文件版本。")
        }
        if (asset.displayName.isBlank()) {
            errors.add("通知名称不能为空。")
        }
        if (asset.typeId == "dbe:section") {
            errors.add("Section 只能属于 Action 时间轴。")
        }
        // NaN compares false with 0.0, so the isFinite test is what rejects it.
        if (!asset.defaultDuration.isFinite() || asset.defaultDuration <= 0.0) {
            errors.add("通知默认时长无效。")
        }
        val definition = registry.find(asset.typeId)
        // Kind checks run only for registered types; an unknown id reports one error and skips the
        // kind comparison.
        when {
            definition == null -> errors.add("通知类型未注册。")
            asset.kind == NotificationLibraryKind.WINDOW &&
                definition.kind != ActionEntryKind.WINDOW -> errors.add("通知类型不是窗口。")
            asset.kind == NotificationLibraryKind.MARKER &&
                definition.kind != ActionEntryKind.MARKER -> errors.add("通知类型不是标记。")
        }
        return NotificationLibraryValidationResult(errors = errors.distinct())
    }
}
