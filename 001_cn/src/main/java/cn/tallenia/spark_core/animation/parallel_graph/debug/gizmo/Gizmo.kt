/*
 * Defines a client-only 3D debug handle with an id, position, visibility, hover and drag flags. It
 * renders with the camera position and an occlusion flag, gives an optional hit distance along a
 * ray, takes drag start, update and end events, and reports new positions through onValueChanged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
interface Gizmo {
    val id: String
    var position: Vec3
    var visible: Boolean
    var hovered: Boolean
    var dragging: Boolean
    
    fun render(poseStack: PoseStack, bufferSource: MultiBufferSource, cameraPos: Vec3, partialTick: Float, occluded: Boolean)
    
    fun raycast(rayOrigin: Vec3, rayDirection: Vec3): Double?
    
    fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3)
    fun onDragUpdate(rayOrigin: Vec3, rayDirection: Vec3, shiftHeld: Boolean, ctrlHeld: Boolean)
    fun onDragEnd(cancelled: Boolean)
    
    var onValueChanged: ((Vec3) -> Unit)?
}
