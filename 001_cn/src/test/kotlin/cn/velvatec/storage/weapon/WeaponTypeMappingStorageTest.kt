/*
 * Tests WeaponTypeMappingStorage on a temporary game folder set through dbe.gameDir. The first
 * start writes the default mapping to config/dbe_npc/weapon_type_mapping.json, and a later start
 * keeps an edited file. A schemaVersion 1 file is upgraded to version 2 with its own entries kept.
 * A file whose default type has no mapping fails to read. Storage calls return a Result, and
 * getOrThrow turns a failed one into a test failure.
 */
package cn.velvatec.storage.weapon

import cn.velvatec.item.weapon.WeaponTypeMappingAsset
import cn.velvatec.item.weapon.WeaponTypeMappingCodec
import cn.velvatec.item.weapon.WeaponTypeMappingRuntime
import cn.velvatec.tag.registry.GameplayTagRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class WeaponTypeMappingStorageTest {
    @TempDir
    lateinit var gameDir: Path

    @BeforeEach
    fun useGameDir() {
        System.setProperty("dbe.gameDir", gameDir.toString())
    }

    @Test
    fun `the start writes the default mapping once and reads it back`() {
        WeaponTypeMappingStorage.ensureDefaults().getOrThrow()
        val file = gameDir.resolve("config/dbe_npc/weapon_type_mapping.json")
        assertTrue(Files.isRegularFile(file))
        assertEquals(WeaponTypeMappingAsset.defaults(), WeaponTypeMappingStorage.read().getOrThrow())
        // Its tags are defined in the default pack too, so the registry knows them and the mapping loads.
        GameplayTagRegistry.reloadFromLocalPacks()
        assertTrue(WeaponTypeMappingRuntime.reload().isSuccess)

        // An edited current file is left as it is.
        val edited = WeaponTypeMappingAsset.defaults().copy(defaultWeaponType = "sword")
        WeaponTypeMappingStorage.write(edited).getOrThrow()
        WeaponTypeMappingStorage.ensureDefaults().getOrThrow()
        assertEquals("sword", WeaponTypeMappingStorage.read().getOrThrow().defaultWeaponType)
    }

    @Test
    fun `an older mapping file is migrated on start`() {
        val file = gameDir.resolve("config/dbe_npc/weapon_type_mapping.json")
        Files.createDirectories(file.parent)
        // A version 1 file in which sword has a custom tag and a single item of its own.
        Files.writeString(file, """{"schemaVersion":1,"defaultWeaponType":"unarmed","mappings":[
            {"weaponType":"unarmed","gameplayTag":"Weapon.Type.Unarmed"},
            {"weaponType":"sword","gameplayTag":"My.Sword","items":["mymod:blade"]}]}""")

        WeaponTypeMappingStorage.ensureDefaults().getOrThrow()

        val stored = WeaponTypeMappingCodec.decode(Files.readString(file)).getOrThrow()
        assertEquals(2, stored.schemaVersion)
        val sword = stored.mappings.first { it.weaponType == "sword" }
        assertEquals("My.Sword", sword.gameplayTag)
        // The migration keeps the file's own item first and adds minecraft:iron_sword to the same
        // list.
        assertEquals("mymod:blade", sword.items.first())
        assertTrue("minecraft:iron_sword" in sword.items)
    }

    @Test
    fun `a broken mapping file fails the read`() {
        val file = gameDir.resolve("config/dbe_npc/weapon_type_mapping.json")
        Files.createDirectories(file.parent)
        // defaultWeaponType names a type with no mapping, and the list is empty. read reports this
        // as a failed Result instead of throwing.
        Files.writeString(file, """{"schemaVersion":2,"defaultWeaponType":"missing","mappings":[]}""")
        assertTrue(WeaponTypeMappingStorage.read().isFailure)
    }
}
