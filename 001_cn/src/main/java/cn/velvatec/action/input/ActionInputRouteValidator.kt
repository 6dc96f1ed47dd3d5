/*
 * Checks a normalized route asset in one pass and collects readable error messages for ids,
 * triggers, targets and duplicates. Input tags are checked by the injected predicate, which by
 * default resolves the tag and looks it up in the registry. Slots are checked against knownSlots
 * only when that set is supplied.
 */
package cn.velvatec.action.input

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry

/**
 * 输入路由资产校验器。
 */
class ActionInputRouteValidator(
    private val knownSlots: Set<String>? = null,
    private val tagExists: (String) -> Boolean = { tag ->
        GameplayTagRegistry.contains(GameplayTagRegistry.resolve(tag))
    }
) {
    fun validate(asset: ActionInputRouteAsset): ActionInputRouteValidation {
        val errors = mutableListOf<String>()
        val ids = mutableSetOf<String>()
        val signatures = mutableSetOf<String>()
        // Labels count from 1 by position after normalization, so the route at index 0 is reported
        // as route 1.
        asset.normalized().routes.forEachIndexed { index, route ->
            val label = "Action 路由 ${index + 1}"
            if (route.id.isBlank()) errors += "$label 的标识不能为空"
            else if (!ids.add(route.id)) errors += "$label 的标识重复"
            when (route.triggerSource) {
                ActionRouteTriggerSource.INPUT -> {
                    // The predicate is not called for a malformed name, because the format check
                    // runs first and short-circuits.
                    if (!GameplayTagNameRules.isValid(route.inputTag) || !tagExists(route.inputTag)) {
                        errors += "$label 使用了尚未创建的输入标签"
                    }
                }
                ActionRouteTriggerSource.EVENT -> {
                    if (!ActionRouteEventCatalog.contains(route.eventId)) {
                        errors += "$label 使用了不支持的触发事件"
                    }
                }
            }
            if (route.targetPack.isBlank()) errors += "$label 的目标包不能为空"
            if (route.targetAction.isBlank()) errors += "$label 的目标 Action 不能为空"
            // When knownSlots is null, any non-blank slot passes.
            if (route.targetSlot.isBlank()) errors += "$label 的目标插槽不能为空"
            else if (knownSlots?.contains(route.targetSlot) == false) errors += "$label 指向了不存在的目标插槽"
            // Two routes with different ids but the same signature are still reported; the first
            // one is kept and each later match is flagged.
            if (!signatures.add(route.signature())) errors += "$label 与其他路由重复"
        }
        // Identical messages are kept only once.
        return ActionInputRouteValidation(errors.distinct())
    }
}
