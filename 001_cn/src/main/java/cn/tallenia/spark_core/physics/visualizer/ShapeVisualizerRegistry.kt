/*
 * Maps collision shape classes to factories and gives out a new ShapeVisualizer on each lookup;
 * factories for box, sphere, cylinder and capsule shapes are installed the first time the object
 * is used.
 */
package cn.tallenia.spark_core.physics.visualizer

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.CylinderCollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import kotlin.reflect.KClass

object ShapeVisualizerRegistry {

    private val registry = mutableMapOf<KClass<out CollisionShape>, () -> ShapeVisualizer>()

    fun register(c: KClass<out CollisionShape>, s: () -> ShapeVisualizer) {
        registry[c] = s
    }

    fun getVisualizer(shape: CollisionShape): ShapeVisualizer? {
        // Only the exact runtime class matches, so a subclass of a registered shape gets null.
        return registry[shape::class]?.invoke()
    }

    init {
        register(BoxCollisionShape::class) { BoxVisualizer() }
        register(SphereCollisionShape::class) { SphereVisualizer() }
        register(CylinderCollisionShape::class) { CylinderVisualizer() }
        register(CapsuleCollisionShape::class) { CapsuleVisualizer() }
    }

}
