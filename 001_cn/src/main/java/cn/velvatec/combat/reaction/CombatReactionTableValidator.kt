/*
 * Checks a reaction table asset and collects every problem as a user-facing message instead of
 * stopping at the first one. Table-wide checks on the ID and the columns run first. Each rule row
 * is then checked on its own fields and its conditions, then against the columns, and last against
 * earlier rows for a repeated combination. Field names are compared case-insensitively throughout,
 * so "Hp" and "hp" count as the same column. The result wraps the message list.
 */
package cn.velvatec.combat.reaction

import java.util.Locale

object CombatReactionTableValidator {
    fun validate(asset: CombatReactionTableAsset): CombatReactionTableValidation {
        val errors = mutableListOf<String>()

        if (!CombatReactionTableNameRules.isValid(asset.id)) {
            errors += "反应表 ID 无效。"
        }

        if (asset.columns.isEmpty()) {
            errors += "表格至少需要一个输入字段。"
        }

        val columnFields = mutableSetOf<String>()
        asset.columns.forEachIndexed { index, column ->
            if (column.field.isBlank()) {
                errors += "第 ${index + 1} 列没有选择字段名称。"
            }
            // The key is trimmed and lowercased, so " HP" after "hp" is reported as a repeat.
            if (!columnFields.add(column.field.trim().lowercase(Locale.ROOT))) {
                errors += "第 ${index + 1} 列与其他列重复。"
            }
        }

        val ruleIds = mutableSetOf<String>()
        val combinations = mutableSetOf<String>()
        asset.rules.forEachIndexed { index, rule ->
            val label = "第 ${index + 1} 行"
            if (rule.id.isBlank()) {
                errors += "$label 的内部编号无效。"
            }
            // A blank ID still enters the set, so two blank IDs yield both the blank message and
            // the repeat message.
            if (!ruleIds.add(rule.id)) {
                errors += "$label 与其他行重复。"
            }
            if (rule.conditions.isEmpty()) {
                errors += "$label 没有输入字段。"
            }
            if (rule.output.animationId.isBlank()) {
                errors += "$label 没有填写结果动画。"
            }

            val conditionFields = mutableSetOf<String>()
            rule.conditions.forEachIndexed { conditionIndex, condition ->
                val conditionLabel = "$label 的第 ${conditionIndex + 1} 个字段"
                // Only ANY may leave the field blank; every other operator needs a field name.
                if (condition.operator != CombatReactionOperator.ANY && condition.field.isBlank()) {
                    errors += "$conditionLabel 没有选择字段名称。"
                }
                if (!conditionFields.add(condition.field.trim().lowercase(Locale.ROOT))) {
                    errors += "$conditionLabel 与本行其他字段重复。"
                }
                if (condition.operator.requiresValue() && condition.value.isBlank()) {
                    errors += "$conditionLabel 没有填写值。"
                }
                if (condition.operator == CombatReactionOperator.BETWEEN && condition.secondValue.isBlank()) {
                    errors += "$conditionLabel 没有填写第二个值。"
                }
                // TEXT and BOOLEAN conditions accept only ANY, EXISTS, EQUALS and NOT_EQUALS;
                // NUMBER accepts every operator.
                if (condition.operator !in condition.valueType.allowedOperators()) {
                    errors += "$conditionLabel 的比较方式不适用于当前字段类型。"
                }
                // Parsing happens only when the operator needs a value, so a NUMBER condition
                // using ANY or EXISTS is never parsed.
                if (condition.valueType == CombatReactionValueType.NUMBER && condition.operator.requiresValue()) {
                    if (condition.value.toDoubleOrNull() == null) {
                        errors += "$conditionLabel 的数值无效。"
                    }
                    if (condition.operator == CombatReactionOperator.BETWEEN && condition.secondValue.toDoubleOrNull() == null) {
                        errors += "$conditionLabel 的范围终点无效。"
                    }
                }
            }

            // Every column must be covered by a condition of the same value type; only the first
            // case-insensitive match is compared.
            asset.columns.forEach { column ->
                val condition = rule.conditions.firstOrNull { it.field.equals(column.field, ignoreCase = true) }
                if (condition == null) {
                    errors += "$label 缺少“${column.field}”这一列的值。"
                } else if (condition.valueType != column.valueType) {
                    errors += "$label 的“${column.field}”类型与列类型不一致。"
                }
            }
            // This is the reverse check: a condition whose field names no column is reported.
            rule.conditions
                .filter { condition -> asset.columns.none { column -> column.field.equals(condition.field, ignoreCase = true) } }
                .forEach { condition ->
                    errors += "$label 包含未显示的字段“${condition.field}”。"
                }

            // Rows whose normalized conditions match column by column are treated as duplicates.
            if (rule.conditions.isNotEmpty()) {
                // There is one slot per column, in column order, so the order of a row's
                // conditions does not change its signature; a column with no condition leaves an
                // empty slot.
                val signature = asset.columns.joinToString(separator = "\u0001") { column ->
                    val condition = rule.conditions.firstOrNull { it.field.equals(column.field, ignoreCase = true) }
                    condition?.let(::conditionSignature).orEmpty()
                }
                if (!combinations.add(signature)) {
                    errors += "$label 与其他行的字段组合重复。"
                }
            }
        }

        // Identical messages collapse to one, keeping the order of first appearance.
        return CombatReactionTableValidation(errors.distinct())
    }

    /**
     * The type and operator names are included, so EQUALS 5 and NOT_EQUALS 5 give different
     * signatures.
     */
    private fun conditionSignature(condition: CombatReactionCondition): String =
        listOf(
            condition.valueType.name,
            condition.operator.name,
            normalized(condition, condition.value),
            normalized(condition, condition.secondValue),
        ).joinToString(separator = "\u0002")

    private fun normalized(condition: CombatReactionCondition, raw: String): String =
        when (condition.valueType) {
            // Parsable numbers are made canonical: "5", "5.0" and "5.00" all become "5". Text that
            // does not parse falls back to its trimmed form.
            CombatReactionValueType.NUMBER -> raw.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: raw.trim()
            CombatReactionValueType.BOOLEAN -> raw.trim().lowercase(Locale.ROOT)
            CombatReactionValueType.TEXT -> raw.trim().lowercase(Locale.ROOT)
        }
}
