/*
 * Before each test a reaction table "hurt" is committed into a fresh directory, with a text column
 * damage_type and a number column amount. The tests resolve an action whose only segment names
 * that table. The runtime reads the committed table, tries its enabled rules in order against the
 * event fields, and returns a map from segment id to the chosen animation. Failures come back as a
 * failed result whose message tells the cases apart: no rule matched, or the table does not exist.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.combat.reaction.CombatReactionColumn
import cn.velvatec.combat.reaction.CombatReactionCondition
import cn.velvatec.combat.reaction.CombatReactionOperator
import cn.velvatec.combat.reaction.CombatReactionOutput
import cn.velvatec.combat.reaction.CombatReactionRule
import cn.velvatec.combat.reaction.CombatReactionTableAsset
import cn.velvatec.combat.reaction.CombatReactionValueType
import cn.velvatec.storage.combat.CombatReactionTableStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ActionReactionTableRuntimeTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * The segment names no animation, only the table it takes one from.
     */
    private val segment = ActionAnimationSegment(reactionTableId = "hurt")
    private val action = ActionAsset(id = "hurt_react", model = ActionModelBinding("dbe_npc:blank", "bedrock"), segments = listOf(segment))

    @BeforeEach
    fun saveTable() {
        // Points storage at this test's directory and clears the shared pack registry before the
        // table is written there.
        System.setProperty("dbe.gameDir", gameDir.toString())
        LocalPackStorageRegistry.clearForTests()
        CombatReactionTableStorage().writeAndCommit(
            "hurt",
            CombatReactionTableAsset(
                id = "hurt",
                columns = listOf(CombatReactionColumn("damage_type"), CombatReactionColumn("amount", CombatReactionValueType.NUMBER)),
                rules = listOf(
                    rule("off", any("damage_type"), any("amount"), "never").copy(enabled = false),
                    rule("heavy", any("damage_type"), CombatReactionCondition("amount", CombatReactionValueType.NUMBER, CombatReactionOperator.BETWEEN, "10", "100"), "hurt_heavy"),
                    rule("fire", CombatReactionCondition("damage_type", value = "fire"), any("amount"), "hurt_fire"),
                ),
            ),
        ).getOrThrow()
    }

    /**
     * The amount column is compared as a number and every other column as text; ANY accepts every
     * value.
     */
    private fun any(field: String) = CombatReactionCondition(
        field,
        if (field == "amount") CombatReactionValueType.NUMBER else CombatReactionValueType.TEXT,
        CombatReactionOperator.ANY,
    )

    private fun rule(id: String, type: CombatReactionCondition, amount: CombatReactionCondition, animation: String) =
        CombatReactionRule(id, conditions = listOf(type, amount), output = CombatReactionOutput(animation))

    private fun resolve(fields: Map<String, Any?>) =
        ActionReactionTableRuntime.resolve(action, fields, CombatReactionTableStorage()::readOfficial)

    @Test
    fun `the reaction is chosen from the saved table by the event fields`() {
        // Amount "3" is parsed as a number; 3 is outside 10 to 100, so heavy fails, and the fire
        // rule matches.
        assertEquals(mapOf(segment.id to "hurt_fire"), resolve(mapOf("damage_type" to "fire", "amount" to "3")).getOrThrow())
        // Rules are tried in order, so a heavy fire hit takes the heavy reaction.
        assertEquals(mapOf(segment.id to "hurt_heavy"), resolve(mapOf("damage_type" to "fire", "amount" to "12.5")).getOrThrow())
    }

    @Test
    fun `no matching rule or no table fails the resolution`() {
        // "cold" with amount 1 fails heavy on the amount and fire on the type, and the disabled
        // rule is skipped.
        assertEquals("reaction_table_no_match", resolve(mapOf("damage_type" to "cold", "amount" to "1")).exceptionOrNull()?.message)
        // No table named "absent" was committed.
        val missing = action.copy(segments = listOf(ActionAnimationSegment(reactionTableId = "absent")))
        assertEquals(
            "reaction_table_missing",
            ActionReactionTableRuntime.resolve(missing, emptyMap(), CombatReactionTableStorage()::readOfficial).exceptionOrNull()?.message,
        )
    }
}
