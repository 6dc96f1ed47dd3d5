/*
 * Turns nullable Float yaw values into nullable Double fields when the object is built, exposed
 * through GraalVM HostAccess so guest scripts can read them. A null input stays null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import org.graalvm.polyglot.HostAccess
import kotlin.jvm.JvmField

class CacheView(
    headYawDeg: Float?,
    bodyYawDeg: Float?,
    localYawDeg: Float?,
    localYawRad: Float?,
    preciseBodyYawDeg: Float?,
) {
    @JvmField
    @HostAccess.Export
    val headYaw: Double? = headYawDeg?.toDouble()

    @JvmField
    @HostAccess.Export
    val bodyYaw: Double? = bodyYawDeg?.toDouble()

    @JvmField
    @HostAccess.Export
    val localYaw: Double? = localYawDeg?.toDouble()

    /**
     * In this initializer the name refers to the Float constructor parameter, not to the property
     * being declared.
     */
    @JvmField
    @HostAccess.Export
    val localYawRad: Double? = localYawRad?.toDouble()

    @JvmField
    @HostAccess.Export
    val preciseBodyYaw: Double? = preciseBodyYawDeg?.toDouble()
}
