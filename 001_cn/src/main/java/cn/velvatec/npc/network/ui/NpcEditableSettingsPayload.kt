/*
 * Carries an NPC's editable settings as one value: name, stats, faction, state-tree bindings and
 * model index. Values arrive either through from(), copied field by field from the basic-editor
 * open payload, or through STREAM_CODEC.decode. The codec bounds string byte lengths and the
 * state-tree count, but it checks no numeric range. validated() is the separate step that enforces
 * those ranges and returns a trimmed copy.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class NpcEditableSettingsPayload(
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val factionId: String,
    val stateTreeBindings: List<String>,
    val currentModelIndex: String
) {
    /**
     * Throws IllegalArgumentException at the first broken limit. Lengths are checked before
     * trimming, so a name of 78 letters with three trailing spaces fails, even though its trimmed
     * form would fit. Numeric example: health 0.5 fails because its range starts at 1, while
     * visionRange 0 passes.
     */
    fun validated(): NpcEditableSettingsPayload {
        require(name.length <= MAX_NAME_CHARS) { "NPC 名称过长" }
        require(factionId.length <= MAX_ID_CHARS) { "阵营编号过长" }
        require(currentModelIndex.length <= MAX_ID_CHARS) { "模型编号过长" }
        require(stateTreeBindings.size <= MAX_STATE_TREES) { "状态树数量过多" }
        require(stateTreeBindings.all { it.length <= MAX_ID_CHARS }) { "状态树编号过长" }
        require(health.isFinite() && health in 1f..MAX_HEALTH) { "生命值无效" }
        require(visionFov.isFinite() && visionFov in 1f..360f) { "视野角度无效" }
        require(visionRange.isFinite() && visionRange in 0f..MAX_VISION_RANGE) { "感知范围无效" }
        require(speed.isFinite() && speed in 0f..MAX_SPEED) { "移动速度无效" }
        require(attackDamage.isFinite() && attackDamage in 0f..MAX_ATTACK_DAMAGE) { "攻击伤害无效" }
        require(attackInterval in 1..MAX_ATTACK_INTERVAL) { "攻击间隔无效" }
        require(attackRange.isFinite() && attackRange in 0f..MAX_ATTACK_RANGE) { "攻击距离无效" }
        // Normalization happens only after every check passes. A blank name becomes "NPC", and
        // bindings ["a", " a ", " "] become ["a"], so the returned list can be shorter than the
        // one that was checked.
        return copy(
            name = name.trim().ifBlank { "NPC" },
            factionId = factionId.trim(),
            stateTreeBindings = stateTreeBindings.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            currentModelIndex = currentModelIndex.trim()
        )
    }

    /**
     * The MAX_*_CHARS limits apply only in validated(). MAX_NAME_BYTES and MAX_ID_BYTES are passed
     * per string to the codec, and each byte limit is four times its matching char limit.
     */
    companion object {
        const val MAX_NAME_CHARS = 80
        const val MAX_ID_CHARS = 256
        const val MAX_STATE_TREES = 32
        const val MAX_HEALTH = 1024f
        const val MAX_VISION_RANGE = 256f
        const val MAX_ATTACK_RANGE = 128f
        const val MAX_SPEED = 16f
        const val MAX_ATTACK_DAMAGE = 2048f
        const val MAX_ATTACK_INTERVAL = 72000
        private const val MAX_NAME_BYTES = 320
        const val MAX_ID_BYTES = 1024
        val STREAM_CODEC: StreamCodec<ByteBuf, NpcEditableSettingsPayload> = object : StreamCodec<ByteBuf, NpcEditableSettingsPayload> {
            // Fields are written in a fixed order that decode reads back in the same order, so any
            // field added or reordered must change in both methods together.
            override fun encode(buf: ByteBuf, value: NpcEditableSettingsPayload) {
                encodeBoundedString(buf, value.name, MAX_NAME_BYTES)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                ByteBufCodecs.VAR_INT.encode(buf, value.attackInterval)
                ByteBufCodecs.FLOAT.encode(buf, value.attackRange)
                encodeBoundedString(buf, value.factionId, MAX_ID_BYTES)
                // Repeats the count check from validated(), so encode refuses to write a count
                // that decode would then reject.
                require(value.stateTreeBindings.size <= MAX_STATE_TREES) { "状态树数量过多" }
                ByteBufCodecs.VAR_INT.encode(buf, value.stateTreeBindings.size)
                value.stateTreeBindings.forEach { encodeBoundedString(buf, it, MAX_ID_BYTES) }
                encodeBoundedString(buf, value.currentModelIndex, MAX_ID_BYTES)
            }

            override fun decode(buf: ByteBuf): NpcEditableSettingsPayload {
                return NpcEditableSettingsPayload(
                    name = decodeBoundedString(buf, MAX_NAME_BYTES),
                    health = ByteBufCodecs.FLOAT.decode(buf),
                    visionFov = ByteBufCodecs.FLOAT.decode(buf),
                    visionRange = ByteBufCodecs.FLOAT.decode(buf),
                    speed = ByteBufCodecs.FLOAT.decode(buf),
                    attackDamage = ByteBufCodecs.FLOAT.decode(buf),
                    attackInterval = ByteBufCodecs.VAR_INT.decode(buf),
                    attackRange = ByteBufCodecs.FLOAT.decode(buf),
                    factionId = decodeBoundedString(buf, MAX_ID_BYTES),
                    stateTreeBindings = run {
                        val count = ByteBufCodecs.VAR_INT.decode(buf)
                        // Rejects a negative count, or one over 32, before List(count) runs, so a
                        // bad VarInt cannot ask for a negative or oversized list.
                        require(count in 0..MAX_STATE_TREES) { "状态树数量无效" }
                        List(count) { decodeBoundedString(buf, MAX_ID_BYTES) }
                    },
                    currentModelIndex = decodeBoundedString(buf, MAX_ID_BYTES)
                )
            }
        }

        @JvmStatic
        fun from(settings: S2COpenNpcBasicEditorPayload): NpcEditableSettingsPayload {
            return NpcEditableSettingsPayload(
                name = settings.name,
                health = settings.health,
                visionFov = settings.visionFov,
                visionRange = settings.visionRange,
                speed = settings.speed,
                attackDamage = settings.attackDamage,
                attackInterval = settings.attackInterval,
                attackRange = settings.attackRange,
                factionId = settings.factionId,
                stateTreeBindings = settings.stateTreeBindings,
                currentModelIndex = settings.currentModelIndex
            )
        }
    }
}
