/*
 * Turns press, release, tick and wheel events from physical inputs into trigger emissions (PRESS,
 * RELEASE, TAP, HOLD) for the bindings of an asset that is re-read on every lookup. press records
 * a PressState per input, tick fires HOLD once the hold time passes, and release settles RELEASE
 * and TAP before deactivating what the press activated. After each press and release,
 * order-independent bindings are aligned with the set of held inputs and the current modifiers.
 * activate/deactivate bracket each coverage interval, emit failures are compensated and rethrown,
 * and each event may report a diagnostic decision string.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputDeviceType
import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.asset.InputModifiers
import cn.velvatec.input.asset.InputTriggerType

/**
 * 纯逻辑触发引擎。
 *
 * 新设备事件在同一 Trigger 上同时出现多个匹配 Binding 时会全部发射，不按
 * 优先级只取其中一个 Binding。
 */
internal class InputMappingTriggerEngine(
    private val asset: () -> InputMappingAsset,
    private val emit: (InputMappingBinding, InputTriggerType, Long) -> Unit,
    private val diagnostic: ((InputMappingDiagnostic) -> Unit)? = null,
    /** 覆盖区间开始时回调，与 deactivate 成对。 */
    private val activate: (InputMappingBinding, Long) -> Unit = { _, _ -> },
    private val deactivate: (InputMappingBinding, Long) -> Unit = { _, _ -> },
    /** clear() 在结束全部覆盖区间后调用，宿主可清空各层 action state。 */
    private val clearMappedState: () -> Unit = {},
) {
  // An entry lives from press until release or clear and holds the press time, the modifiers at
  // press, the IDs of fired HOLD bindings and the bindings still awaiting deactivate.
  private val pressed = linkedMapOf<PhysicalInput, PressState>()
  // 顺序无关绑定按 binding ID 记录。对应按键离开后在下一次 reconcile 时结算；
  // 重新按下会重新开始 Trigger/Hold 计时。
  private val orderIndependentPressed = linkedMapOf<String, OrderIndependentPressState>()

  fun press(
      input: PhysicalInput,
      modifiers: InputModifiers,
      nowNanos: Long,
  ) {
    // A repeated press is ignored, so the hold timer is not restarted and PRESS is not emitted
    // again.
    if (pressed.containsKey(input)) {
      report("press", input, modifiers, emptyList(), "duplicate_press")
      return
    }
    val state = PressState(nowNanos, modifiers)
    // The state is stored before emitting so the failure path can undo it, and so the reconcile
    // below sees this input as held.
    pressed[input] = state
    // Every matching regular binding fires; order-independent bindings are handled only by
    // reconcileOrderIndependent.
    val matched = matching(input, modifiers, InputTriggerType.PRESS)
    try {
      matched.forEach { binding ->
        state.activeBindings.add(binding)
        activate(binding, nowNanos)
        emit(binding, InputTriggerType.PRESS, nowNanos)
      }
    } catch (failure: Throwable) {
      // 发射失败时按逆序补偿已激活的 binding，移除按下记录后重新抛出原失败。
      state.activeBindings.asReversed().forEach {
        // runCatching keeps a failing compensation from hiding the original failure.
        runCatching { deactivate(it, nowNanos) }
      }
      state.activeBindings.clear()
      pressed.remove(input)
      throw failure
    }
    // Runs after the input is recorded, so order-independent bindings on this key can start now.
    val orderIndependent = reconcileOrderIndependent(modifiers, nowNanos)
    val emitted = matched.map { InputTriggerType.PRESS } + orderIndependent.emitted
    val available = availableTriggers(input, modifiers)
    report(
        "press", input, modifiers, emitted,
        when {
          emitted.isNotEmpty() -> "emit"
          orderIndependent.armed -> "armed"
          // TAP and HOLD bindings fire later, on release or tick, so the press counts as armed.
          available.contains(InputTriggerType.TAP) ||
              available.contains(InputTriggerType.HOLD) -> "armed"
          else -> unmatchedDecision(input, modifiers)
        })
  }

  fun release(
      input: PhysicalInput,
      modifiers: InputModifiers,
      nowNanos: Long,
  ) {
    // Removing first lets the reconcile below end order-independent bindings that need this key.
    val state = pressed.remove(input)
    // Press-time modifiers decide matching: Ctrl+A pressed, Ctrl let go, then A released with no
    // modifiers still matches Ctrl+A RELEASE bindings.
    val effectiveModifiers = state?.modifiers ?: modifiers
    val releaseMatches = matching(input, effectiveModifiers, InputTriggerType.RELEASE)
    // With no recorded press (after clear, or after a failed press), RELEASE bindings still fire
    // with the given modifiers, but no TAP is possible.
    if (state == null) {
      releaseMatches.forEach { emit(it, InputTriggerType.RELEASE, nowNanos) }
      val orderIndependent = reconcileOrderIndependent(modifiers, nowNanos)
      val emitted = releaseMatches.map { InputTriggerType.RELEASE } + orderIndependent.emitted
      report(
          "release", input, effectiveModifiers, emitted,
          when {
            emitted.isNotEmpty() -> "emit_without_press"
            orderIndependent.armed -> "armed"
            else -> "release_without_press"
          })
      return
    }
    var reconciled = false
    try {
      releaseMatches.forEach { emit(it, InputTriggerType.RELEASE, nowNanos) }
      // Seconds, with a backwards clock clamped to zero: start 1_000_000_000 and now 1_250_000_000
      // give 0.25.
      val elapsed = (nowNanos - state.startedAt).coerceAtLeast(0L) / 1_000_000_000.0
      val tapCandidates = matching(input, state.modifiers, InputTriggerType.TAP)
      // TAP needs no HOLD to have fired for this press and a duration under the binding's
      // holdSeconds: with 0.3 s, 0.25 s fires and 0.35 s ends as tap_timeout.
      val tapMatches =
          tapCandidates.filter { binding ->
            state.firedHolds.isEmpty() && elapsed < binding.holdSeconds
          }
      tapMatches.forEach { emit(it, InputTriggerType.TAP, nowNanos) }
      // Set only after every emit succeeded, so the finally block reconciles only when an emit
      // threw.
      reconciled = true
      val orderIndependent = reconcileOrderIndependent(modifiers, nowNanos)
      val emitted =
          releaseMatches.map { InputTriggerType.RELEASE } +
              tapMatches.map { InputTriggerType.TAP } + orderIndependent.emitted
      val available = availableTriggers(input, state.modifiers)
      report(
          "release", input, state.modifiers, emitted,
          when {
            emitted.isNotEmpty() -> "emit"
            orderIndependent.armed -> "armed"
            // Decisions are checked in order; a completed hold explains a missing TAP before a
            // timeout does.
            state.firedHolds.isNotEmpty() -> "hold_completed"
            tapCandidates.isNotEmpty() -> "tap_timeout"
            available.contains(InputTriggerType.HOLD) -> "hold_not_reached"
            else -> unmatchedDecision(input, state.modifiers)
          },
          (elapsed * 1000.0).toLong())
    } finally {
      // 无论 Tap/Hold 结果如何，都对本次按下保存的 active bindings 执行 deactivate；
      // 失败时若尚未 reconcile 则补做一次。
      state.activeBindings.forEach { deactivate(it, nowNanos) }
      if (!reconciled)
          reconcileOrderIndependent(modifiers, nowNanos)
    }
  }

  // Order-independent holds are checked before per-input holds.
  fun tick(nowNanos: Long) {
    tickOrderIndependent(nowNanos)
    pressed.forEach { (input, state) ->
      val elapsed = (nowNanos - state.startedAt).coerceAtLeast(0L) / 1_000_000_000.0
      // With holdSeconds 0.5, a tick at 0.4 s emits nothing and one at 0.6 s emits HOLD;
      // firedHolds keeps later ticks from repeating it.
      val matches =
          matching(input, state.modifiers, InputTriggerType.HOLD).filter { binding ->
            binding.id !in state.firedHolds && elapsed >= binding.holdSeconds
          }
      matches.forEach { binding ->
        state.activeBindings.add(binding)
        try {
          activate(binding, nowNanos)
          emit(binding, InputTriggerType.HOLD, nowNanos)
          // 记录已触发的 Hold：本次按住不再重复触发，释放时也不再发 Tap。
          state.firedHolds.add(binding.id)
        } catch (failure: Throwable) {
          // 撤回 active 记录并补偿 deactivate 后重新抛出。
          state.activeBindings.remove(binding)
          runCatching { deactivate(binding, nowNanos) }
          throw failure
        }
      }
      // Reported only when something fired, so idle ticks produce no diagnostics.
      if (matches.isNotEmpty())
          report(
              "hold", input, state.modifiers, matches.map { InputTriggerType.HOLD }, "emit",
              (elapsed * 1000.0).toLong())
    }
  }

  // Only HOLD entries act here; PRESS fires in startOrderIndependent, and TAP and RELEASE in
  // finishOrderIndependent.
  private fun tickOrderIndependent(nowNanos: Long) {
    // 先固定快照，回调修改 orderIndependentPressed 时不影响本次迭代。
    val candidates = orderIndependentPressed.values.toList()
    candidates.forEach { state ->
      if (state.binding.trigger == InputTriggerType.HOLD && !state.holdFired) {
        val elapsed = (nowNanos - state.startedAt).coerceAtLeast(0L) / 1_000_000_000.0
        if (elapsed >= state.binding.holdSeconds) {
          try {
            activate(state.binding, nowNanos)
            // Set between activate and emit so the catch knows whether deactivate is owed.
            state.activated = true
            emit(state.binding, InputTriggerType.HOLD, nowNanos)
            state.holdFired = true
          } catch (failure: Throwable) {
            // 已激活时补偿 deactivate；holdFired 未置位，下一次 tick 会重试。
            if (state.activated) runCatching { deactivate(state.binding, nowNanos) }
            state.activated = false
            throw failure
          }
        }
      }
    }
  }

  fun wheel(
      direction: Int,
      modifiers: InputModifiers,
      nowNanos: Long,
  ) {
    // The direction collapses to keyCode -1 for negative values and 1 otherwise, zero included.
    val input =
        PhysicalInput(InputDeviceType.MOUSE_WHEEL, if (direction < 0) -1 else 1)
    // 滚轮把方向伪键当作单次发生量，不进入 pressed/hold 生命周期。
    val matched = matching(input, modifiers, InputTriggerType.PRESS)
    matched.forEach { emit(it, InputTriggerType.PRESS, nowNanos) }
    report(
        "wheel", input, modifiers, matched.map { InputTriggerType.PRESS },
        if (matched.isEmpty()) unmatchedDecision(input, modifiers) else "emit")
  }

  fun clear() {
    // Deactivations are stamped with System.nanoTime instead of a caller-supplied time.
    val nowNanos = System.nanoTime()
    // 先收集到新列表再 deactivate，宿主回调不影响迭代；deactivate 失败时直接抛出。
    pressed.values.flatMap { it.activeBindings }
        .forEach {
          deactivate(it, nowNanos)
        }
    // Pending TAP and RELEASE are dropped without emitting; only activated entries are
    // deactivated.
    orderIndependentPressed.values.filter { it.activated }
        .forEach {
          deactivate(it.binding, nowNanos)
        }
    pressed.clear()
    orderIndependentPressed.clear()
    // Afterwards a release of a key that was held takes the release-without-press path.
    clearMappedState()
  }

  /**
   * 按当前按下的按键与修饰键对齐顺序无关绑定：不再满足条件的结算，新满足的开始。
   * 滚轮绑定不参与。
   */
  private fun reconcileOrderIndependent(
      modifiers: InputModifiers,
      nowNanos: Long,
  ): OrderIndependentReconcileResult {
    // A binding matches while its own key is held and the modifiers are equal, whichever arrived
    // first, since every press and release re-checks with the latest modifiers.
    val matched =
        asset().bindings
            .filter { it.enabled && it.isOrderIndependentChord() }
            .filter { it.modifiers == modifiers }
            .filter { pressed.containsKey(PhysicalInput(it.device, it.keyCode)) }
            .associateBy { it.id }
    val emitted = mutableListOf<InputTriggerType>()
    var armed = false
    // 不再满足条件的条目先移除并结算。
    orderIndependentPressed.keys.filterNot { it in matched }.forEach { id ->
      val state = orderIndependentPressed.remove(id) ?: return@forEach
      finishOrderIndependent(state, nowNanos)?.let { emitted += it }
    }
    matched.forEach { (id, binding) ->
      if (id !in orderIndependentPressed) {
        // A null result means TAP, HOLD or RELEASE is pending, which counts as armed.
        startOrderIndependent(binding, nowNanos)?.let { emitted += it }
            ?: run { armed = true }
      }
    }
    return OrderIndependentReconcileResult(emitted, armed)
  }

  private fun startOrderIndependent(
      binding: InputMappingBinding,
      nowNanos: Long,
  ): InputTriggerType? {
    val state = OrderIndependentPressState(binding, nowNanos)
    // Registered before the trigger check, so TAP, HOLD and RELEASE timing starts here.
    orderIndependentPressed[binding.id] = state
    if (binding.trigger != InputTriggerType.PRESS) return null
    try {
      activate(binding, nowNanos)
      state.activated = true
      emit(binding, InputTriggerType.PRESS, nowNanos)
    } catch (failure: Throwable) {
      orderIndependentPressed.remove(binding.id)
      if (state.activated) runCatching { deactivate(binding, nowNanos) }
      throw failure
    }
    return InputTriggerType.PRESS
  }

  private fun finishOrderIndependent(
      state: OrderIndependentPressState,
      nowNanos: Long,
  ): InputTriggerType? {
    var emitted: InputTriggerType? = null
    try {
      val elapsed = (nowNanos - state.startedAt).coerceAtLeast(0L) / 1_000_000_000.0
      // PRESS and HOLD emit nothing on finish; only their deactivate remains.
      when (state.binding.trigger) {
        InputTriggerType.TAP -> {
          if (!state.holdFired && elapsed < state.binding.holdSeconds) {
            emit(state.binding, InputTriggerType.TAP, nowNanos)
            emitted = InputTriggerType.TAP
          }
        }
        InputTriggerType.RELEASE -> {
          emit(state.binding, InputTriggerType.RELEASE, nowNanos)
          emitted = InputTriggerType.RELEASE
        }
        else -> {}
      }
    } finally {
      // The finally block still ends the interval when emit throws.
      if (state.activated) deactivate(state.binding, nowNanos)
    }
    return emitted
  }

  private fun InputMappingBinding.isOrderIndependentChord(): Boolean =
      orderIndependent && device != InputDeviceType.MOUSE_WHEEL

  private fun matching(
      input: PhysicalInput,
      modifiers: InputModifiers,
      trigger: InputTriggerType,
  ) =
      asset().bindings.filter {
        // Modifiers must be equal, not a superset: a Ctrl binding does not fire under Ctrl+Shift.
        it.enabled &&
            !it.isOrderIndependentChord() &&
            it.device == input.device &&
            it.keyCode == input.keyCode &&
            it.modifiers == modifiers &&
            it.trigger == trigger
      }

  private fun availableTriggers(input: PhysicalInput, modifiers: InputModifiers) =
      asset().bindings
          .filter {
            // Unlike matching, order-independent bindings are included, so any configured trigger
            // counts as available.
            it.enabled &&
                it.device == input.device &&
                it.keyCode == input.keyCode &&
                it.modifiers == modifiers
          }.map { it.trigger }.distinct()

  private fun unmatchedDecision(
      input: PhysicalInput,
      modifiers: InputModifiers,
  ): String {
    val sameInput =
        asset().bindings.filter {
          it.device == input.device && it.keyCode == input.keyCode
        }
    // Narrows the cause in order: no binding for the key, all disabled, no enabled one with these
    // modifiers, or only other triggers.
    return when {
      sameInput.isEmpty() -> "no_binding"
      sameInput.none(InputMappingBinding::enabled) -> "disabled"
      sameInput.none { it.enabled && it.modifiers == modifiers } ->
          "modifier_mismatch"
      else -> "trigger_not_configured"
    }
  }

  private fun report(
      event: String,
      input: PhysicalInput,
      modifiers: InputModifiers,
      emitted: List<InputTriggerType>,
      decision: String,
      elapsedMillis: Long? = null,
  ) {
    // 未设置 diagnostic 时不计算可用 Trigger。
    diagnostic?.invoke(
        InputMappingDiagnostic(
            event, input, modifiers, availableTriggers(input, modifiers), emitted,
            decision, elapsedMillis))
  }

  // activeBindings keeps activation order, and firedHolds suppresses TAP once any HOLD has fired.
  private data class PressState(
      val startedAt: Long,
      val modifiers: InputModifiers,
      val firedHolds: MutableSet<String> = linkedSetOf(),
      val activeBindings: MutableList<InputMappingBinding> = mutableListOf(),
  )

  // One entry per order-independent binding ID; activated tells whether deactivate is owed.
  private data class OrderIndependentPressState(
      val binding: InputMappingBinding,
      val startedAt: Long,
      var holdFired: Boolean = false,
      var activated: Boolean = false,
  )

  // armed marks bindings that started without emitting.
  private data class OrderIndependentReconcileResult(
      val emitted: List<InputTriggerType> = emptyList(),
      val armed: Boolean = false,
  )
}
