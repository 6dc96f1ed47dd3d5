/*
 * Tests combination rules in InputMappingRuntime. A press emits its binding's output tag, and a
 * rule whose input tags arrive within its window emits its own tag in place of the press that
 * completes it. start() writes the tag library and subscribes, and load() writes the mapping asset
 * and reloads the runtime. Emitted tags are recorded through one subscription that stop() closes,
 * so each test sees only its own events. Press times are passed in nanoseconds from the test, not
 * read from a clock.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.asset.InputTagCombinationRule
import cn.velvatec.input.asset.InputTriggerType
import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.registry.GameplayTagRegistry
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class InputTagCombinationTest {
    @TempDir
    lateinit var gameDir: Path

    private val emitted = mutableListOf<String>()
    private lateinit var subscription: AutoCloseable
    /**
     * The tests call handle with the binding directly, so these key codes are never read from a
     * keyboard.
     */
    private val light = InputMappingBinding(id = "light", enabled = true, keyCode = 70, outputTag = "Input.Light")
    private val heavy = InputMappingBinding(id = "heavy", enabled = true, keyCode = 71, outputTag = "Input.Heavy")
    private val dodge = InputMappingBinding(id = "dodge", enabled = true, keyCode = 72, outputTag = "Input.Dodge")

    private fun load(vararg rules: InputTagCombinationRule) {
        InputMappingAssetStorage().writeAndCommit(InputMappingAsset(bindings = listOf(light, heavy, dodge), combinations = rules.toList())).getOrThrow()
        InputMappingRuntime.reload().getOrThrow()
    }

    /**
     * The rule id equals its output tag, and every rule made here is cancelled by Input.Dodge.
     */
    private fun rule(vararg tags: String, ordered: Boolean = true, held: Boolean = false, priority: Int = 0, output: String = "Input.Combo") =
        InputTagCombinationRule(
            id = output, enabled = true, inputTags = tags.toList(), ordered = ordered, requirePreviousHeld = held,
            priority = priority, cancelTags = setOf("Input.Dodge"), outputTag = output,
        )

    /**
     * Seconds become nanoseconds: 0.2 s is 200_000_000.
     */
    private fun press(binding: InputMappingBinding, seconds: Double) =
        InputMappingRuntime.handle(binding, InputTriggerType.PRESS, (seconds * 1e9).toLong())

    @BeforeEach
    fun start() {
        System.setProperty("dbe.gameDir", gameDir.toString())
        LocalPackStorageRegistry.clearForTests()
        ActionCategoryStorage().ensureDefaults().getOrThrow()
        // All five tags are registered, including the outputs Input.Combo and Input.Other, which
        // no binding emits.
        GameplayTagAssetStorage().writeAndCommit(
            "input",
            GameplayTagLibraryAsset(id = "input", tags = listOf("Input.Light", "Input.Heavy", "Input.Dodge", "Input.Combo", "Input.Other").map { GameplayTagDefinition(it) }),
        ).getOrThrow()
        GameplayTagRegistry.reloadFromLocalPacks()
        // subscribe returns an AutoCloseable; keeping it lets stop() detach the listener after
        // each test.
        subscription = InputMappingRuntime.subscribe { emitted += it.outputTag }
    }

    @AfterEach
    fun stop() {
        subscription.close()
    }

    @Test
    fun `inputs in order within the interval emit the combination in place of the last input`() {
        load(rule("Input.Light", "Input.Heavy"))
        press(light, 0.0)
        press(heavy, 0.2)
        // Light at 0 s emits Input.Light. Heavy 0.2 s later completes the rule, so Input.Combo is
        // emitted instead of Input.Heavy.
        assertEquals(listOf("Input.Light", "Input.Combo"), emitted)
    }

    @Test
    fun `late, reversed or cancelled inputs do not complete an ordered rule`() {
        load(rule("Input.Light", "Input.Heavy"))
        press(light, 0.0)
        // Heavy 1 s after Light is too late. Heavy then Light at 2.0 and 2.1 s is the wrong order.
        // Light, Dodge, Heavy from 3.0 to 3.2 s is broken by the cancel tag. Each press emits only
        // its own tag.
        press(heavy, 1.0)
        press(heavy, 2.0)
        press(light, 2.1)
        press(light, 3.0)
        press(dodge, 3.1)
        press(heavy, 3.2)
        assertEquals(listOf("Input.Light", "Input.Heavy", "Input.Heavy", "Input.Light", "Input.Light", "Input.Dodge", "Input.Heavy"), emitted)
    }

    @Test
    fun `the highest priority rule wins and an unordered rule accepts either order`() {
        // The unordered rule with priority 1 outputs Input.Other. Heavy then Light at 0 and 0.1 s
        // matches only that rule. Light then Heavy at 1.0 and 1.1 s matches both rules, and the
        // priority 1 rule still wins.
        load(rule("Input.Light", "Input.Heavy", ordered = false, priority = 1, output = "Input.Other"), rule("Input.Light", "Input.Heavy"))
        press(heavy, 0.0)
        press(light, 0.1)
        press(light, 1.0)
        press(heavy, 1.1)
        assertEquals(listOf("Input.Heavy", "Input.Other", "Input.Light", "Input.Other"), emitted)
    }

    @Test
    fun `a rule asking for held inputs needs the earlier key still down`() {
        load(rule("Input.Light", "Input.Heavy", held = true))
        press(light, 0.0)
        press(heavy, 0.1)
        // The first pair at 0 and 0.1 s does not combine, since Light was only pressed.
        // activateMappedTag at 1_000_000_000 ns (1.0 s) adds nothing to the list, yet after it the
        // next Light and Heavy complete the rule.
        InputMappingRuntime.activateMappedTag(light, 1_000_000_000L)
        press(light, 1.0)
        press(heavy, 1.1)
        assertEquals(listOf("Input.Light", "Input.Heavy", "Input.Light", "Input.Combo"), emitted)
    }
}
