/*
 * Checks that buildSurfaceFrame and quatFromAxes agree. A frame is built from a tilted normal and
 * a +Z look direction, giving tangent, normal and binormal axes. The rotation made from those axes
 * must carry +Y onto the normal and +Z onto the binormal within 1e-4.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PrimitiveNodeSupportTest {

    @Test
    fun `a surface frame's rotation turns up onto the normal and the look axis onto the binormal`() {
        val normal = Vec3(0.3, 1.0, 0.1).normalize()
        val frame = buildSurfaceFrame(normal, Vec3(0.0, 0.0, 1.0))
        val rotation = quatFromAxes(frame.getValue("tangent"), frame.getValue("normal"), frame.getValue("binormal"))
        assertEquals(0.0, rotation.transform(Vector3f(0f, 1f, 0f)).distance(normal.toVector3f()).toDouble(), 1e-4)
        assertEquals(0.0, rotation.transform(Vector3f(0f, 0f, 1f)).distance(frame.getValue("binormal").toVector3f()).toDouble(), 1e-4)
    }
}
