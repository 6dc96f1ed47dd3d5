package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.runtime.ActionNotifyGraphFrame
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity

/**
 * NotifyGraph 的一次 frame 执行请求。
 */
data class ActionNotifyBlueprintRequest(
    val entity: Entity?,
    val graph: JsonObject,
    val eventType: String,
    val actionId: String,
    val requestId: String,
    val graphRef: String,
    val frame: ActionNotifyGraphFrame,
    val previousState: ActionNotifyBlueprintState?,
    val windowRuntimeState: Map<String, Any?>,
    val hitboxScopeController: ActionHitboxScopeController? = null,
    val collisionEntryAvailable: Boolean = false,
    val collisionEvent: ActionHitboxCollisionEvent? = null
)
