package cn.tallenia.spark_core.animation.parallel_graph.integration

import org.graalvm.polyglot.HostAccess

/**
 * Read-only 3D vector exported to graph scripts.
 */
class Vec3View(
    @JvmField @HostAccess.Export val x: Double,
    @JvmField @HostAccess.Export val y: Double,
    @JvmField @HostAccess.Export val z: Double,
)
