/*
 * Read-only snapshot of an entity's motion and facing, handed to GraalJS scripts; every field is
 * nullable and exposed through HostAccess.Export.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import kotlin.jvm.JvmField

import org.graalvm.polyglot.HostAccess

/**
 * 实体只读视图。
 *
 * 只通过 [HostAccess.Export] 向 GraalJS 开放下列字段。
 */
class EntityView(
    @JvmField @HostAccess.Export val position: Vec3View?,
    @JvmField @HostAccess.Export val velocity: Vec3View?,
    @JvmField @HostAccess.Export val lookDirection: Vec3View?,
    yawDeg: Double?,
    pitchDeg: Double?,
    @JvmField @HostAccess.Export val onGround: Boolean?,
) {
    /**
     * The yawDeg and pitchDeg constructor values are exposed under these names.
     */
    @HostAccess.Export @JvmField val yaw: Double? = yawDeg
    @HostAccess.Export @JvmField val pitch: Double? = pitchDeg
}
