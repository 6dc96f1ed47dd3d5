/*
 * Tests that KotlinAnnotationProvider.forClasses collects BindableVar annotations into static
 * variable descriptors. It reads them from a class's properties and from its companion's private
 * properties and JvmStatic functions, and fills in defaults for fields an annotation leaves out.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KotlinAnnotationProviderTest {

    /**
     * Holds one annotated class property, one unannotated property, and two annotated companion
     * members (a private property and a function). Only the annotated members may show up.
     */
    class Bindings {
        @BindableVar(path = "\$entity.speed", type = VarType.FLOAT, group = "entity", description = "Speed")
        val speed: Float = 1f

        val notBindable: Float = 0f

        companion object {
            @BindableVar(
                path = "\$gas.hasTag.<tagPath>",
                type = VarType.FLOAT,
                group = "gas",
                templateSlots = [TemplateSlotDef("tagPath", "GameplayTagDictionary")]
            )
            private val BIND_HAS_TAG = Unit

            @BindableVar(path = "\$graph.weight", type = VarType.FLOAT, scope = VarScope.GRAPH, access = VarAccess.READ_WRITE)
            @JvmStatic
            fun weight(): Float = 0f
        }
    }

    @Test
    fun `annotated members of a class and its companion are listed as static descriptors`() {
        val provider = KotlinAnnotationProvider.forClasses("test:annotation", Bindings::class)
        val byPath = provider.getPropertyList().associateBy { it.path }
        // Exactly three paths are expected, so notBindable must not produce a descriptor.
        assertEquals(setOf("\$entity.speed", "\$gas.hasTag.<tagPath>", "\$graph.weight"), byPath.keys)

        val speed = byPath.getValue("\$entity.speed")
        assertEquals(VarType.FLOAT, speed.type)
        // The speed annotation names neither scope nor access, yet ENTITY and READ_ONLY are
        // expected.
        assertEquals(VarScope.ENTITY, speed.scope)
        assertEquals(VarAccess.READ_ONLY, speed.access)
        assertEquals(VarSource.STATIC, speed.source)
        assertEquals("Speed", speed.description)
        assertFalse(speed.isTemplate)

        val hasTag = byPath.getValue("\$gas.hasTag.<tagPath>")
        assertTrue(hasTag.isTemplate)
        // The slot declares only a name and a dictionary; its type is expected to be STRING.
        assertEquals(listOf(TemplateSlot("tagPath", "GameplayTagDictionary", VarType.STRING)), hasTag.templateSlots)

        val weight = byPath.getValue("\$graph.weight")
        assertEquals(VarScope.GRAPH, weight.scope)
        assertEquals(VarAccess.READ_WRITE, weight.access)
    }
}
