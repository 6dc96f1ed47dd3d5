/*
 * Checks an action category document and gathers every problem it finds rather than stopping at
 * the first.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.asset.ActionValidationResult

object ActionCategoryValidator {
    private val idPattern = Regex("[a-z0-9_][a-z0-9_.-]*")

    fun validate(asset: ActionCategoryAsset): ActionValidationResult {
        val errors = mutableListOf<String>()
        if (asset.schemaVersion !in ActionCategoryAsset.MIN_SUPPORTED_SCHEMA_VERSION..ActionCategoryAsset.CURRENT_SCHEMA_VERSION) {
            errors += "不支持的 Action 分类文件版本。"
        }
        val ids = mutableSetOf<String>()
        val assigned = mutableSetOf<String>()
        asset.categories.forEach { category ->
            val id = category.id.trim()
            // The id is trimmed before the pattern check, and a duplicate is only reported for an
            // id that passed the pattern.
            if (!idPattern.matches(id)) errors += "Action 分类 ID 不合法：${category.id}"
            else if (!ids.add(id)) errors += "Action 分类 ID 重复：${category.id}"
            if (category.displayName.isBlank()) errors += "Action 分类名称不能为空：${category.id}"
            category.actions.forEach { action ->
                if (action.isBlank()) errors += "Action 分类中的 Action 名称不能为空：${category.id}"
                else if (!assigned.add(action.trim())) errors += "Action 只能属于一个分类：$action"
            }
        }
        return ActionValidationResult(errors.distinct())
    }
}
