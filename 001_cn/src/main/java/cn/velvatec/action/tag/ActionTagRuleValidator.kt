/*
 * Statically checks an ActionTagRuleAsset and gathers error messages into an
 * ActionTagRuleValidation. validate runs three passes in order. First it checks section names for
 * blanks, case-insensitive duplicates and, when a set of available sections is given, membership
 * in that set. Next it runs validateCondition on the activation condition and on each section
 * condition. Last it checks every tag yielded by allTags for format and registry presence.
 */
package cn.velvatec.action.tag

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.velvatec.tag.rule.GameplayTagCondition
import java.util.LinkedHashSet
import java.util.Locale

/**
 * 静态验证带策划标签的 Action 规则。
 */
object ActionTagRuleValidator {
    fun validate(asset: ActionTagRuleAsset, availableSections: Set<String>? = null): ActionTagRuleValidation {
        val errors = ArrayList<String>()
        val warnings = ArrayList<String>()
        val normalizedSections = LinkedHashSet<String>()

        for (section in asset.sections.keys) {
            val clean = section.trim()
            if (clean.isEmpty()) errors += "Section 名称不能为空。"
            // Names are compared trimmed and lowercased with Locale.ROOT, so "Run " and "run"
            // count as duplicates; a second blank name also adds a duplicate error.
            if (!normalizedSections.add(clean.lowercase(Locale.ROOT))) errors += "Section 规则重复：$clean"
        }
        // Passing null skips the existence check; an empty set reports every section as missing.
        availableSections?.let { available ->
            val normalizedAvailable = available.mapTo(LinkedHashSet<String>()) { it.trim().lowercase(Locale.ROOT) }
            asset.sections.keys.filterNot { it.trim().lowercase(Locale.ROOT) in normalizedAvailable }.forEach {
                errors += "Section 不存在：${it.trim()}"
            }
        }

        validateCondition("Action 启动条件", asset.execution.activation, errors)
        asset.sections.forEach { (name, condition) -> validateCondition("Section $name", condition, errors) }

        allTags(asset).forEach { raw ->
            val clean = GameplayTagNameRules.clean(raw)
            if (!GameplayTagNameRules.isValid(clean)) {
                errors += "标签格式无效：$raw"
            } else if (!GameplayTagRegistry.contains(GameplayTagRegistry.resolve(clean))) {
                errors += "标签尚未创建：$clean"
            }
        }

        // distinct() collapses repeated messages, e.g. the same unregistered tag referenced in two
        // sections yields one error.
        return ActionTagRuleValidation(errors.distinct(), warnings.distinct())
    }

    private fun validateCondition(label: String, condition: GameplayTagCondition, errors: MutableList<String>) {
        val forbidden = condition.none.mapTo(LinkedHashSet<String>()) {
            GameplayTagNameRules.clean(it).lowercase(Locale.ROOT)
        }
        val required = condition.all.mapTo(LinkedHashSet<String>()) {
            GameplayTagNameRules.clean(it).lowercase(Locale.ROOT)
        }
        // Each required tag that matches any forbidden tag is reported in its cleaned, lowercased
        // form.
        required.filter { requiredTag -> forbidden.any { GameplayTagNameRules.matches(requiredTag, it, false) } }
            .forEach { errors += "$label 同时要求并排除了标签：$it" }
        val alternatives = condition.any.mapTo(LinkedHashSet<String>()) {
            GameplayTagNameRules.clean(it).lowercase(Locale.ROOT)
        }
        // An empty any list never triggers this; it fires only when every alternative matches at
        // least one forbidden tag.
        if (alternatives.isNotEmpty() && alternatives.all { alternative -> forbidden.any { forbiddenTag ->
            GameplayTagNameRules.matches(
                alternative,
                forbiddenTag,
                false
            )
        } }) {
            errors += "$label 的任意条件全部被排除。"
        }
    }

    // 依次产出执行规则与各 Section 条件中引用的全部标签。
    private fun allTags(asset: ActionTagRuleAsset): Sequence<String> = sequence {
        val execution = asset.execution
        // The yield order sets the order of tag errors in the result.
        yieldAll(execution.identityTags)
        yieldAll(execution.activation.all)
        yieldAll(execution.activation.any)
        yieldAll(execution.activation.none)
        yieldAll(execution.grantedWhileActive)
        yieldAll(execution.blockedExecutionTags)
        yieldAll(execution.cancelledExecutionTags)
        yieldAll(execution.interruptibleByTags)
        asset.sections.values.forEach { condition ->
            yieldAll(condition.all)
            yieldAll(condition.any)
            yieldAll(condition.none)
        }
    }
}
