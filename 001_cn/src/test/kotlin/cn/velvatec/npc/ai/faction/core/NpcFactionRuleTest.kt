/*
 * Tests NpcFactionStore and NpcFactionRule. Relations are directional and written from the source
 * faction. They are kept through a save and load of a CompoundTag, and they are removed when their
 * target faction is deleted.
 */
package cn.velvatec.npc.ai.faction.core

import cn.velvatec.npc.ai.faction.data.NpcFactionDef
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import net.minecraft.nbt.CompoundTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class NpcFactionRuleTest {
    @BeforeEach
    fun reset() {
        // Loading an empty tag clears whatever an earlier test stored, since the store is a shared
        // object.
        NpcFactionStore.load(CompoundTag())
        // The third argument is the faction's relation to the player, as relationToPlayer shows
        // below.
        NpcFactionStore.writeFaction(NpcFactionDef("guards", "Guards", NpcFactionRelation.FRIENDLY))
        NpcFactionStore.writeFaction(NpcFactionDef("bandits", "Bandits", NpcFactionRelation.HOSTILE))
    }

    @Test
    fun relationsFollowTheSourceFactionAndSurviveSaveAndLoad() {
        // writeRelation returns true only when the stored relation changes.
        assertTrue(NpcFactionStore.writeRelation("guards", "bandits", NpcFactionRelation.HOSTILE))
        // A repeat is no change, and a relation to an unknown faction or to itself is refused.
        assertFalse(NpcFactionStore.writeRelation("guards", "bandits", NpcFactionRelation.HOSTILE))
        assertFalse(NpcFactionStore.writeRelation("guards", "ghosts", NpcFactionRelation.HOSTILE))
        assertFalse(NpcFactionStore.writeRelation("guards", "guards", NpcFactionRelation.HOSTILE))

        val saved = NpcFactionStore.save(CompoundTag())
        // Loading an empty tag between the save and the load shows that the result comes from the
        // saved tag, not from memory left over.
        NpcFactionStore.load(CompoundTag())
        NpcFactionStore.load(saved)

        assertTrue(NpcFactionRule.isAggressive("guards", "bandits"))
        // Only guards -> bandits was written, so the reverse direction is neutral. " guards "
        // shows that ids are trimmed, and a faction is friendly to itself. An unknown faction is
        // neutral to the player.
        assertTrue(NpcFactionRule.isNeutral("bandits", "guards"))
        assertTrue(NpcFactionRule.isFriendly(" guards ", "guards"))
        assertEquals(NpcFactionRelation.HOSTILE, NpcFactionRule.relationToPlayer("bandits"))
        assertEquals(NpcFactionRelation.NEUTRAL, NpcFactionRule.relationToPlayer("ghosts"))
    }

    @Test
    fun deletingAFactionDropsRelationsPointingAtIt() {
        NpcFactionStore.writeRelation("guards", "bandits", NpcFactionRelation.HOSTILE)
        assertTrue(NpcFactionStore.deleteFaction("bandits"))
        // A second delete of the same id returns false.
        assertFalse(NpcFactionStore.deleteFaction("bandits"))
        assertTrue(NpcFactionStore.readFaction("guards")!!.relations.isEmpty())
    }
}
