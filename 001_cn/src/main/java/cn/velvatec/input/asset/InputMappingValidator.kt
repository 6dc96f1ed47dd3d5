/*
 * Checks an input mapping asset and collects every problem as a message, instead of stopping at
 * the first one. Each binding is normalized and checked on its own. Bindings on the same physical
 * input must then share one tap/hold threshold. Enabled bindings give two tag sets: all mapped
 * outputs, and outputs that stay active while held. The combination pass uses these sets to
 * confirm that each enabled rule's tags have a live binding behind them.
 */
package cn.velvatec.input.asset

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import kotlin.math.abs

/**
 * The default check resolves the name through the registry before asking whether it exists, and
 * callers can pass their own lookup.
 */
class InputMappingValidator(
    private val tagExists: (String) -> Boolean = { tag ->
        GameplayTagRegistry.contains(GameplayTagRegistry.resolve(tag))
    }
) {
    fun validate(asset: InputMappingAsset): InputMappingValidation {
        val errors = mutableListOf<String>()
        val ids = mutableSetOf<String>()
        val signatures = mutableSetOf<InputBindingSignature>()
        asset.bindings.forEachIndexed { index, raw ->
            val binding = raw.normalized()
            val position = "第 ${index + 1} 条映射"
            // Ids are compared in lowercase, so "Jump" and "jump" collide. A blank id
            // short-circuits and is never added to the set.
            if (binding.id.isBlank() || !ids.add(binding.id.lowercase())) {
                errors += "$position 的标识为空或重复。"
            }
            when (binding.device) {
                InputDeviceType.KEYBOARD, InputDeviceType.MOUSE_BUTTON -> {
                    if (binding.keyCode < 0) errors += "$position 的按键无效。"
                }
                InputDeviceType.MOUSE_WHEEL -> {
                    // For the wheel, keyCode is a direction, so only -1 and 1 pass and 0 is
                    // rejected.
                    if (binding.keyCode !in setOf(-1, 1)) {
                        errors += "$position 的滚轮方向无效。"
                    }
                }
            }
            if (binding.device == InputDeviceType.MOUSE_WHEEL &&
                binding.trigger != InputTriggerType.PRESS
            ) {
                errors += "$position 的滚轮只能使用按下触发。"
            }
            // The first binding with a given signature passes, and every later binding with the
            // same signature is reported.
            if (!signatures.add(binding.signature())) errors += "$position 与已有映射重复。"
            if (!GameplayTagNameRules.isValid(binding.outputTag) ||
                !tagExists(binding.outputTag)
            ) {
                errors += "$position 使用了尚未创建的标签。"
            }
            // The range is inclusive: 0.05 passes and 0.04 fails. PRESS bindings skip this check,
            // so their holdSeconds is ignored.
            if (binding.trigger in setOf(InputTriggerType.TAP, InputTriggerType.HOLD) &&
                binding.holdSeconds !in 0.05..10.0
            ) {
                errors += "$position 的按键时长判定值无效。"
            }
        }

        // Bindings on the same physical input (key plus modifiers) must share one tap/hold threshold.
        val independentHoldViolations = asset.bindings
            .map(InputMappingBinding::normalized)
            .groupBy { binding ->
                listOf(
                    binding.device.name,
                    binding.keyCode,
                    binding.modifiers.control,
                    binding.modifiers.shift,
                    binding.modifiers.alt
                ).joinToString("|")
            }
            .any { (_, sameInput) ->
                val tap = sameInput.firstOrNull { it.trigger == InputTriggerType.TAP }
                // Only the first TAP and first HOLD in each group are compared. For example, TAP
                // 0.3 with HOLD 0.5 on the same key fails, while 0.3 against 0.3000005 falls
                // within the tolerance.
                val hold = sameInput.firstOrNull { it.trigger == InputTriggerType.HOLD }
                tap != null && hold != null && abs(tap.holdSeconds - hold.holdSeconds) > 0.000001
            }
        // One message is added however many inputs conflict.
        if (independentHoldViolations) {
            errors += "同一按键的“按键时长小于”和“按键时长大于”必须使用相同判定值。"
        }

        val normalizedBindings = asset.bindings.map(InputMappingBinding::normalized)
        val mappedOutputTags = normalizedBindings
            .filter(InputMappingBinding::enabled)
            .map { GameplayTagRegistry.resolve(it.outputTag) }
            .toSet()
        // Tags whose binding stays active while the input is held down.
        val continuouslyHeldTags = normalizedBindings
            .filter {
                // A wheel PRESS is left out because a wheel step cannot be held. TAP bindings are
                // also left out.
                it.enabled && (
                    it.trigger == InputTriggerType.HOLD ||
                        (it.trigger == InputTriggerType.PRESS &&
                            it.device != InputDeviceType.MOUSE_WHEEL)
                    )
            }
            .map { GameplayTagRegistry.resolve(it.outputTag) }
            .toSet()

        val combinationIds = linkedSetOf<String>()
        val combinationSignatures = linkedSetOf<InputCombinationSignature>()
        asset.combinations.forEachIndexed { index, raw ->
            val rule = raw.normalized()
            val position = "组合规则 ${index + 1}"
            // Unlike binding ids, combination ids are compared case-sensitively.
            if (rule.id.isBlank() || !combinationIds.add(rule.id)) {
                errors += "$position 的标识为空或重复。"
            }
            if (rule.inputTags.size < 2) {
                errors += "$position 至少需要两个输入标签。"
            }
            // A zero interval is accepted, and values above 10 seconds or below zero fail.
            if (rule.maxIntervalSeconds !in 0.0..10.0) {
                errors += "$position 的输入间隔无效。"
            }
            if (!combinationSignatures.add(rule.signature())) {
                errors += "$position 与其他组合规则重复。"
            }
            if (!rule.ordered &&
                rule.inputTags.size != rule.inputTags.distinct().size
            ) {
                errors += "$position 在不限制顺序时不能重复使用同一标签。"
            }
            val resolvedInputTags = rule.inputTags.map(GameplayTagRegistry::resolve)
            // Every pair with first < second is tried in both directions, so a pair fails if
            // either tag matches the other.
            if (!rule.ordered &&
                resolvedInputTags.indices.any { first ->
                    ((first + 1) until resolvedInputTags.size).any { second ->
                        GameplayTagNameRules.matches(
                            resolvedInputTags[first],
                            resolvedInputTags[second],
                            false
                        ) || GameplayTagNameRules.matches(
                            resolvedInputTags[second],
                            resolvedInputTags[first],
                            false
                        )
                    }
                }
            ) {
                errors += "$position 在不限制顺序时不能使用互相包含的标签。"
            }
            val resolvedCancelTags = rule.cancelTags.map(GameplayTagRegistry::resolve)
            if (
                resolvedInputTags.any { input ->
                    resolvedCancelTags.any { cancel ->
                        GameplayTagNameRules.matches(input, cancel, false) ||
                            GameplayTagNameRules.matches(cancel, input, false)
                    }
                }
            ) {
                errors += "$position 的取消标签不能与输入标签互相包含。"
            }
            if (rule.enabled) {
                (rule.inputTags + rule.cancelTags).forEach { requiredTag ->
                    val resolvedRequired = GameplayTagRegistry.resolve(requiredTag)
                    // A required tag counts as mapped when at least one enabled binding's output
                    // matches it.
                    if (mappedOutputTags.none { output ->
                            GameplayTagNameRules.matches(output, resolvedRequired, false)
                        }
                    ) {
                        errors += "$position 使用了没有启用按键映射的输入标签：$requiredTag"
                    }
                }
                if (rule.requirePreviousHeld) {
                    val heldStates = rule.inputTags.map { requiredTag ->
                        val resolvedRequired = GameplayTagRegistry.resolve(requiredTag)
                        continuouslyHeldTags.any { output ->
                        GameplayTagNameRules.matches(output, resolvedRequired, false)
                        }
                    }
                    // In ordered rules every tag except the last must be holdable, so the final
                    // step may come from a tap. For example, with [A, B, C], a tap-only C passes
                    // but a tap-only A fails.
                    if (rule.ordered) {
                        if (heldStates.dropLast(1).any { !it }) {
                            errors += "$position 的前序按住标签必须来自按下或“按键时长大于”映射。"
                        }
                    }
                    // In unordered rules, any one tag may be the non-holdable finisher, but a
                    // second one is reported.
                    if (!rule.ordered && heldStates.count { !it } > 1) {
                        errors += "$position 在任意顺序下最多只能有一个无法保持的输入标签。"
                    }
                }
            }
            (rule.inputTags + rule.cancelTags + rule.outputTag).forEach { tag ->
                if (!GameplayTagNameRules.isValid(tag) || !tagExists(tag)) {
                    // The output tag is checked here as well, and each missing tag is reported by
                    // name.
                    errors += "$position 使用了尚未创建的标签：$tag"
                }
            }
        }
        // Removing repeats means a tag missing from both the input and cancel lists yields one
        // message.
        return InputMappingValidation(errors.distinct())
    }
}
