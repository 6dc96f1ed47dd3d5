/*
 * Turns loosely typed notify arguments from a GraalVM polyglot script into a TypedAnimNotifyData,
 * replacing blank or out-of-range values with defaults. It then registers the resulting notify on
 * the wrapped AnimInstance.
 */
package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotifyCatalog
import cn.tallenia.spark_core.animation.anim.AnimNotifyPayloadJson
import cn.tallenia.spark_core.animation.anim.TypedAnimNotifyData
import cn.tallenia.spark_core.animation.anim.TypedAnimNotifyFactory
import org.graalvm.polyglot.HostAccess
import java.util.UUID
import kotlin.jvm.JvmOverloads

class AnimScriptContext(private val anim: AnimInstance) {

    @HostAccess.Export
    @JvmOverloads
    fun add_typed_notify(
        type: String,
        name: String,
        start: Double,
        duration: Double,
        fieldsJson: String,
        customPayloadJson: String,
        instanceId: String,
        trackIndex: Int,
        branching: Boolean = false,
    ) {
        // A blank type becomes "LegacyScript", and a blank name takes the resolved type. A
        // negative start or trackIndex clamps to 0, and duration is at least 1/30, so 0.0 becomes
        // about 0.0333. Fields are normalized by the type's catalog descriptor when one exists;
        // otherwise the parsed JSON is used unchanged.
        val data = TypedAnimNotifyData(
            type = type.ifBlank { "LegacyScript" },
            notifyName = name.ifBlank { type.ifBlank { "LegacyScript" } },
            guid = runCatching { UUID.fromString(instanceId.ifBlank { UUID.randomUUID().toString() }) }
                .getOrElse { UUID.randomUUID() },
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = start.coerceAtLeast(0.0).toFloat(),
            duration = duration.coerceAtLeast(1.0 / 30.0).toFloat(),
            fields = AnimNotifyCatalog.descriptor(type.ifBlank { "LegacyScript" })
                ?.normalizeFields(AnimNotifyPayloadJson.parseObject(fieldsJson))
                ?: AnimNotifyPayloadJson.parseObject(fieldsJson),
            customPayload = AnimNotifyPayloadJson.parseObject(customPayloadJson),
            branching = branching
        )
        anim.registerNotify(TypedAnimNotifyFactory.create(data))
    }
}
