/*
 * Turns graph commands into flat dotted-key writes under one prefix and hands each key/value pair
 * to a write callback supplied by the caller. mirror picks a path by command type. Set commands
 * publish a full record (active, payload, source, priority, reason, clear_source) under one key
 * base. The matching Clear commands overwrite that same record with nulls plus a clear source.
 * Emit commands write transient records under both a scoped key and a channel-wide "last" key.
 * Every key is built through base and segment, so blank or unusual identifiers collapse to
 * "default" or "unknown", and some command types write nothing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

object GraphCommandParameterMirror {
    /**
     * Root of every key written here, since all paths, including the shared payloads paths, are
     * built by base.
     */
    private const val PREFIX = "spark.command"

    /**
     * Nulls are passed through to write rather than skipped, so a Clear overwrites every field the
     * matching Set wrote, in the same key order.
     */
    fun mirror(command: GraphCommand, write: (String, Any?) -> Unit) {
        // Scoped channels blank their scope to "default" before base runs segment: SetFootLock
        // with side " Left " targets spark.command.foot_lock.left, and side "" targets
        // spark.command.foot_lock.default. Foot lock uses releasePolicy as its reason and IK
        // target passes an empty reason, which publishes as null. Prediction channel is scoped by
        // source, and it and locomotion state publish priority 0.
        when (command) {
            is GraphCommand.SetRootMotionOverride -> publishExclusive(
                base = base("root_motion_override"),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearRootMotionOverride -> clearExclusive(
                base = base("root_motion_override"),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetMovementConstraint -> publishExclusive(
                base = base("movement_constraint"),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearMovementConstraint -> clearExclusive(
                base = base("movement_constraint"),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetFootLock -> publishExclusive(
                base = base("foot_lock", command.payload.side.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.releasePolicy,
                payloadsBase = base("foot_lock"),
                payloadsScope = command.payload.side,
                write = write,
            )
            is GraphCommand.ClearFootLock -> clearExclusive(
                base = base("foot_lock", command.side.ifBlank { "default" }),
                source = command.source,
                write = write,
                payloadsBase = base("foot_lock"),
                payloadsScope = command.side,
            )
            is GraphCommand.SetIkTarget -> publishExclusive(
                base = base("ik_target", command.payload.side.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = "",
                payloadsBase = base("ik_target"),
                payloadsScope = command.payload.side,
                write = write,
            )
            is GraphCommand.ClearIkTarget -> clearExclusive(
                base = base("ik_target", command.side.ifBlank { "default" }),
                source = command.source,
                write = write,
                payloadsBase = base("ik_target"),
                payloadsScope = command.side,
            )
            is GraphCommand.SetEntityHeightOverride -> publishExclusive(
                base = base("entity_height_override"),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearEntityHeightOverride -> clearExclusive(
                base = base("entity_height_override"),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetPlayRate -> publishExclusive(
                base = base("play_rate", command.payload.scope.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearPlayRate -> clearExclusive(
                base = base("play_rate", command.scope.ifBlank { "default" }),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetStrideScale -> publishExclusive(
                base = base("stride_scale", command.payload.scope.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearStrideScale -> clearExclusive(
                base = base("stride_scale", command.scope.ifBlank { "default" }),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetSampleTime -> publishExclusive(
                base = base("sample_time", command.payload.scope.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = command.payload.priority,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearSampleTime -> clearExclusive(
                base = base("sample_time", command.scope.ifBlank { "default" }),
                source = command.source,
                write = write,
            )
            is GraphCommand.SetPredictionChannel -> publishExclusive(
                base = base("prediction_channel", command.payload.source.ifBlank { "default" }),
                payload = command.payload,
                source = command.payload.source,
                priority = 0,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.SetLocomotionState -> publishExclusive(
                base = base("locomotion_state"),
                payload = command.payload,
                source = command.payload.source,
                priority = 0,
                reason = command.payload.reason,
                write = write,
            )
            is GraphCommand.ClearLocomotionState -> clearExclusive(
                base = base("locomotion_state"),
                source = command.source,
                write = write,
            )
            is GraphCommand.EmitGameplayEvent -> publishTransient(
                channel = "gameplay_event",
                scope = command.payload.tag.ifBlank { command.payload.source.ifBlank { "default" } },
                payload = command.payload,
                source = command.payload.source,
                write = write,
            )
            is GraphCommand.EmitDebugDraw -> publishTransient(
                channel = "debug_draw",
                scope = command.payload.source.ifBlank { "default" },
                payload = command.payload,
                source = command.payload.source,
                write = write,
            )
            is GraphCommand.EmitTelemetry -> publishTransient(
                channel = "telemetry",
                scope = command.payload.throttleKey.ifBlank {
                    // Telemetry scope falls back from throttleKey to stage to source to "default";
                    // with throttleKey "" and stage "Blend Out", segment yields
                    // spark.command.telemetry.blend_out.
                    command.payload.stage.ifBlank { command.payload.source.ifBlank { "default" } }
                },
                payload = command.payload,
                source = command.payload.source,
                write = write,
            )
            is GraphCommand.WriteParameter,
            is GraphCommand.ResetSyncGroupPhase,
            is GraphCommand.SetMeshCompensation,
            is GraphCommand.ClearMeshCompensation,
            is GraphCommand.SetMeshRecovery -> Unit
        }
    }

    /**
     * A Set and its Clear must compute the same base, or the clear lands on a different record and
     * the published one stays active.
     */
    private fun publishExclusive(
        base: String,
        payload: Any,
        source: String,
        priority: Int,
        reason: String,
        write: (String, Any?) -> Unit,
        payloadsBase: String? = null,
        payloadsScope: String? = null,
    ) {
        // Every field is rewritten on each publish, so nothing from an earlier publish or clear
        // survives.
        write("$base.active", true)
        write("$base.payload", payload)
        // A blank source or reason is written as null, never as an empty string.
        write("$base.source", source.takeIf { it.isNotBlank() })
        write("$base.priority", priority)
        write("$base.reason", reason.takeIf { it.isNotBlank() })
        // Nulls any clear_source left by a previous Clear, so readers never see a live record
        // marked as cleared.
        write("$base.clear_source", null)
        // Only foot lock and IK target pass both values. Side "Right" also writes the payload to
        // spark.command.foot_lock.payloads.right, so all sides share one payloads parent next to
        // their scoped records.
        if (payloadsBase != null && payloadsScope != null) {
            // A blank side becomes "default" here, the same segment its scoped base used.
            write("$payloadsBase.payloads.${segment(payloadsScope, "default")}", payload)
        }
    }

    /**
     * Mirrors publishExclusive key for key, leaving clear_source as the only field that can stay
     * non-null.
     */
    private fun clearExclusive(
        base: String,
        source: String,
        write: (String, Any?) -> Unit,
        payloadsBase: String? = null,
        payloadsScope: String? = null,
    ) {
        write("$base.active", false)
        write("$base.payload", null)
        write("$base.source", null)
        write("$base.priority", null)
        write("$base.reason", null)
        // Records who cleared the record, or null when the source is blank.
        write("$base.clear_source", source.takeIf { it.isNotBlank() })
        if (payloadsBase != null && payloadsScope != null) {
            // Nulls only this side's entry under the shared payloads parent, so other sides'
            // entries are kept.
            write("$payloadsBase.payloads.${segment(payloadsScope, "default")}", null)
        }
    }

    /**
     * Has no active flag and no matching clear, so each emit simply overwrites the previous
     * values.
     */
    private fun publishTransient(
        channel: String,
        scope: String,
        payload: Any,
        source: String,
        write: (String, Any?) -> Unit,
    ) {
        // Scope is already resolved by the caller, so a blank scope never reaches base from here.
        val scopedBase = base(channel, scope)
        write("$scopedBase.payload", payload)
        write("$scopedBase.source", source.takeIf { it.isNotBlank() })
        // The channel-level keys hold whichever emit ran last across all scopes. A debug draw from
        // source "Hud" writes spark.command.debug_draw.hud.payload and also
        // spark.command.debug_draw.last_payload.
        write("${base(channel)}.last_payload", payload)
        write("${base(channel)}.last_source", source.takeIf { it.isNotBlank() })
    }

    /**
     * A null scope omits the segment, while a blank one yields "default": base("play_rate") gives
     * spark.command.play_rate, and base("play_rate", "") gives spark.command.play_rate.default.
     */
    private fun base(channel: String, scope: String? = null): String =
        buildString {
            append(PREFIX)
            append('.')
            // A channel that normalizes to nothing becomes "unknown", keeping the prefix from
            // ending in a bare dot.
            append(segment(channel, "unknown"))
            if (scope != null) {
                append('.')
                // Dots survive segment, so a scope such as "Arm.L" is appended as two key levels,
                // arm.l.
                append(segment(scope, "default"))
            }
        }

    // Normalizes a key segment to lowercase [a-z0-9_.-], using the fallback when nothing remains.
    private fun segment(value: String, fallback: String): String =
        value.trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_.-]+"), "_")
            .trim('_')
            .ifBlank { fallback }
}
