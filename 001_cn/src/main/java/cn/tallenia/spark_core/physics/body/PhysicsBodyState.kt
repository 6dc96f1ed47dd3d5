package cn.tallenia.spark_core.physics.body

import com.jme3.bounding.BoundingBox
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.math.Transform
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * What spark_core keeps per body besides its owner: the contact flag of the current step, the
 * owner groups it still collides with, and its bounding box as of the last [update].
 */
class PhysicsBodyState(body: PhysicsCollisionObject) {
    /**
     * Weak, because this state is a value in a WeakHashMap keyed by the body. A strong reference
     * here would keep its own key alive forever.
     */
    private val bodyRef = WeakReference(body)
    @Volatile
    var isColliding: Boolean = false

    /** Bodies of one owner collide only when their groups share a bit; 0 keeps them apart. */
    @Volatile
    var collideWithOwnerGroups: Int = 0

    /** A label for logs and debug views ("hitbox:...", "section_...", "entity:..."). */
    @Volatile
    var name: String = ""

    /** Whether debug views draw the body. */
    @Volatile
    var debugShapeVisible: Boolean = false

    /**
     * Replaced rather than mutated on each update, so a reader that holds the old box still sees a
     * whole one.
     */
    @Volatile
    var cachedBoundingBox: BoundingBox = BoundingBox()
        private set

    /** The body's transform at the last [update], and at the one before, to draw it between game ticks. */
    @Volatile
    var transform: Transform = body.getTransform(null)
        private set

    /**
     * Starts as the same instance as transform, so the first frame interpolates no movement.
     */
    @Volatile
    var lastTransform: Transform = transform
        private set

    /** Called once per game tick: keeps the bounding box and the last two transforms. */
    fun update() {
        // Once the body is collected, the state keeps the values it last read.
        val body = bodyRef.get() ?: return
        cachedBoundingBox = body.boundingBox(null)
        // This shift must come before the new read, or both fields would hold the current
        // transform.
        lastTransform = transform
        transform = body.getTransform(null)
    }
}

/**
 * Weak keys let a body that is dropped everywhere else lose its state. The synchronized wrapper
 * guards lookups made from several threads.
 */
private val STATES: MutableMap<PhysicsCollisionObject, PhysicsBodyState> = Collections.synchronizedMap(WeakHashMap())

/**
 * On first lookup the state is created and its box and transforms are filled at once, so they are
 * never left at defaults.
 */
fun PhysicsCollisionObject.stateOf(): PhysicsBodyState = STATES.getOrPut(this) { PhysicsBodyState(this).also { it.update() } }

var PhysicsCollisionObject.isColliding: Boolean
    get() = stateOf().isColliding
    set(value) {
        stateOf().isColliding = value
    }

var PhysicsCollisionObject.collideWithOwnerGroups: Int
    get() = stateOf().collideWithOwnerGroups
    set(value) {
        stateOf().collideWithOwnerGroups = value
    }

var PhysicsCollisionObject.name: String
    get() = stateOf().name
    set(value) {
        stateOf().name = value
    }

var PhysicsCollisionObject.debugShapeVisible: Boolean
    get() = stateOf().debugShapeVisible
    set(value) {
        stateOf().debugShapeVisible = value
    }

/** Whether debug views draw this body. */
fun PhysicsCollisionObject.shouldRenderDebugShape(): Boolean = debugShapeVisible
