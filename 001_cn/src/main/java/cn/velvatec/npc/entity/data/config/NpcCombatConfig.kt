/*
 * Holds an NPC's melee range, attack interval, replan backoff and attack cooldown counter. It
 * saves them to NBT under fixed keys and copies them to and from snapshot objects. Writes to
 * baseMeleeInterval from load, reset and applyFromSnapshot all pass through its setter, so the
 * normalized value is what gets stored.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcCombatConfigSnapshot
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * 攻击相关配置。
 */
class NpcCombatConfig(
    val mob: Mob
) : NpcDataComponent {
    /** 近战交战距离（格）。 */
    var meleeRange: Double = 2.0

    /** 基础近战攻击间隔（tick，最小 10）。 */
    var baseMeleeInterval: Int = DEFAULT_BASE_MELEE_INTERVAL_TICKS
        set(value) {
            // With normalization, 0 or -5 become 20, 7 becomes 10 and 15 stays 15.
            field = normalizeBaseMeleeIntervalTicks(value)
        }

    /** 重规划退避时间（tick）。 */
    var replanBackoffTicks: Int = 20

    /** 攻击冷却倒计时（tick）。 */
    var attackCooldownTicks: Int = 0

    /**
     * 将战斗配置写入 attachment 的 `compound_tag`。
     * @param tag 目标 tag。
     * @return 回写后的 tag。
     */
    override fun save(tag: CompoundTag): CompoundTag {
        tag.putDouble("CombatMeleeRange", meleeRange)
        tag.putInt("CombatBaseMeleeInterval", baseMeleeInterval)
        tag.putInt("CombatReplanBackoff", replanBackoffTicks)
        tag.putInt("CombatAttackCooldown", attackCooldownTicks)
        return tag
    }

    /**
     * 从 `compound_tag` 读取战斗配置。
     * @param tag 源 tag。
     */
    override fun load(tag: CompoundTag) {
        // CompoundTag getters return 0 for absent keys, so a tag without these entries gives a
        // melee range of 0 and, after normalization, an interval of 20.
        meleeRange = tag.getDouble("CombatMeleeRange")
        baseMeleeInterval = tag.getInt("CombatBaseMeleeInterval")
        replanBackoffTicks = tag.getInt("CombatReplanBackoff")
        attackCooldownTicks = tag.getInt("CombatAttackCooldown")
    }

    /**
     * 将攻击相关配置重置为默认值。
     */
    override fun reset() {
        meleeRange = 2.0
        baseMeleeInterval = DEFAULT_BASE_MELEE_INTERVAL_TICKS
        replanBackoffTicks = 20
        attackCooldownTicks = 0
    }

    fun toSnapshot(): NpcCombatConfigSnapshot = NpcCombatConfigSnapshot(
        meleeRange = meleeRange,
        baseMeleeInterval = baseMeleeInterval,
        replanBackoffTicks = replanBackoffTicks,
        attackCooldownTicks = attackCooldownTicks
    )

    /**
     * Snapshot intervals are clamped by the same setter, so a snapshot holding 3 ends up as 10.
     */
    fun applyFromSnapshot(snapshot: NpcCombatConfigSnapshot) {
        meleeRange = snapshot.meleeRange
        baseMeleeInterval = snapshot.baseMeleeInterval
        replanBackoffTicks = snapshot.replanBackoffTicks
        attackCooldownTicks = snapshot.attackCooldownTicks
    }

    companion object {
        const val DEFAULT_BASE_MELEE_INTERVAL_TICKS = 20
        const val MIN_BASE_MELEE_INTERVAL_TICKS = 10

        /** 规范化基础攻速，避免过低值。 */
        internal fun normalizeBaseMeleeIntervalTicks(ticks: Int): Int {
            // A non-positive value is treated as unset and gets the default, not the minimum.
            if (ticks <= 0) return DEFAULT_BASE_MELEE_INTERVAL_TICKS
            return ticks.coerceAtLeast(MIN_BASE_MELEE_INTERVAL_TICKS)
        }
    }
}
