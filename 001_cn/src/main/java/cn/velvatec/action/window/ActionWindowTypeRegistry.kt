/*
 * Keeps a catalog of action window type definitions keyed by their namespaced id, and rejects any
 * definition whose id or localId is already taken. Every definition goes through register,
 * including those passed to the private constructor, so both uniqueness checks hold for the
 * built-in set as well as for later additions. Reads go through find and definitions, both
 * synchronized on the registry instance; the other queries build on those two, so each sees either
 * one lookup or one copied snapshot. The companion holds the built-in ids, their definitions, and
 * two factories: a shared, lazily built standard registry and a fresh empty one.
 */
package cn.velvatec.action.window

import cn.velvatec.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.authoring.AuthoringFieldSchema
import cn.velvatec.authoring.AuthoringFieldType

/**
 * [ActionWindowTypeDefinition] 的线程安全注册表。
 */
class ActionWindowTypeRegistry private constructor(
    initialDefinitions: Iterable<ActionWindowTypeDefinition>
) {
    private val definitionsById = LinkedHashMap<String, ActionWindowTypeDefinition>()

    init {
        // Routing the initial list through register applies both uniqueness checks to it. A list
        // holding two definitions with the same id or the same localId makes the constructor throw
        // IllegalArgumentException, and no registry is produced.
        initialDefinitions.forEach(::register)
    }

    /**
     * Both checks and the insert run under one lock, so two threads registering the same id cannot
     * both pass the first check. A rejected definition leaves the map unchanged, because require
     * throws before the put.
     */
    @Synchronized
    fun register(definition: ActionWindowTypeDefinition) {
        // Exact, case-sensitive match on the full id, for example dbe:attack_window, found by key
        // lookup.
        require(definitionsById[definition.id] == null) {
            "Action window type already registered: ${definition.id}"
        }
        // Linear scan over every registered definition, so each register costs time proportional
        // to the registry size. localId is compared regardless of the id's namespace: with the
        // standard set loaded, a definition with id other:attack_window and localId attack_window
        // passes the check above but is rejected here.
        require(definitionsById.values.none { it.localId == definition.localId }) {
            "Action window local id already registered: ${definition.localId}"
        }
        // Reached only when both checks pass; the new entry goes to the end of the iteration
        // order.
        definitionsById[definition.id] = definition
    }

    @Synchronized
    fun find(typeId: String): ActionWindowTypeDefinition? {
        // Returns null for an id that was never registered. The key must be the full namespaced
        // id, so find("attack_window") returns null even on the standard registry, while
        // find(ATTACK_WINDOW) returns the definition.
        return definitionsById[typeId]
    }

    @Synchronized
    fun definitions(): List<ActionWindowTypeDefinition> {
        // Copies the values into a new list while holding the lock, so callers can iterate the
        // result without locking, and later register calls do not change a list that was already
        // returned.
        return definitionsById.values.toList()
    }

    /**
     * Not synchronized itself. It filters the snapshot from definitions(), so it never sees a
     * half-finished register, though a register on another thread may land just before or after
     * the snapshot.
     */
    fun defaultTemplates(): List<ActionWindowTypeDefinition> {
        // In the standard list, every entry except DEFAULT_WINDOW passes installDefaultTemplate =
        // true explicitly, so those eleven are always included; DEFAULT_WINDOW is included only if
        // that parameter's default in ActionWindowTypeDefinition is true.
        return definitions().filter { it.installDefaultTemplate }
    }

    fun supportsNotifyGraph(typeId: String): Boolean {
        // An unregistered id answers false rather than throwing, so a caller cannot tell an
        // unknown id from a type without the flag. The answer comes from the definition's own
        // supportsNotifyGraph property, not from anything this registry computes.
        return find(typeId)?.supportsNotifyGraph ?: false
    }

    fun hasCapability(typeId: String, capability: ActionWindowCapability): Boolean {
        // Same fallback as supportsNotifyGraph: an unregistered id yields false. The test itself
        // is left to the definition's has.
        return find(typeId)?.has(capability) ?: false
    }

    fun typesWith(capability: ActionWindowCapability): Set<String> {
        // Works on one snapshot, so the set reflects a single moment. mapTo into mutableSetOf
        // yields a LinkedHashSet, which keeps registration order. Returns an empty set when
        // nothing matches, including on an empty registry.
        return definitions().filter { it.has(capability) }.mapTo(mutableSetOf()) { it.id }
    }

    /**
     * STANDARD_DEFINITIONS is built once, when the companion is initialized, while the registry
     * built from it is deferred until its first use.
     */
    companion object {
        /**
         * Full ids of the built-in types, all in the dbe namespace. In STANDARD_DEFINITIONS each
         * definition's localId is its id with the dbe: prefix removed, for example
         * dbe:sound_effect_window has localId sound_effect_window. A new built-in type needs both
         * values unique, since register checks both.
         */
        const val ATTACK_WINDOW = "dbe:attack_window"
        const val DEFENSE_WINDOW = "dbe:defense_window"
        const val COLLISION_WINDOW = "dbe:collision_window"
        const val PARTICLE_EFFECT_WINDOW = "dbe:particle_effect_window"
        const val SOUND_EFFECT_WINDOW = "dbe:sound_effect_window"
        const val ARROW_SPAWN_WINDOW = "dbe:arrow_spawn_window"
        const val BLADE_TRAIL_WINDOW = "dbe:blade_trail_window"
        const val INPUT_ROUTING_WINDOW = "dbe:input_routing_window"
        const val PRE_INPUT_WINDOW = "dbe:pre_input_window"
        /**
         * The only standard definition that does not set installDefaultTemplate. Like
         * TARGET_ALIGNMENT_WINDOW it declares no fields, and its only capability is NOTIFY_GRAPH.
         */
        const val DEFAULT_WINDOW = "dbe:default_window"
        const val ATTACK_ATTRACTION_WINDOW = "dbe:attack_attraction_window"
        const val TARGET_ALIGNMENT_WINDOW = "dbe:target_alignment_window"

        /**
         * Registration order of the standard registry follows this list, not the order of the
         * constants above: sound effect comes first and target alignment last, and definitions()
         * on standard() returns them in that order. An entry that repeats an id or localId does
         * not fail here; the IllegalArgumentException appears the first time standard() builds the
         * registry. Each visibleWhen key names another field of the same definition, and its value
         * sets come from that field's enum options; for example, planeLength is keyed on shape
         * with {plane}, and targetSection is keyed on routeTarget.
         */
        private val STANDARD_DEFINITIONS = listOf(
            ActionWindowTypeDefinition(
                id = SOUND_EFFECT_WINDOW,
                localId = "sound_effect_window",
                displayName = "声音窗口",
                description = "在窗口起点播放一次声音资源。",
                iconKey = "sound",
                fields = listOf(
                    AuthoringFieldSchema("sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("pitch", AuthoringFieldType.FLOAT, 1.0)
                ),
                minSpan = 0.05,
                capabilities = setOf(ActionWindowCapability.SOUND_EFFECT),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = ARROW_SPAWN_WINDOW,
                localId = "arrow_spawn_window",
                displayName = "箭矢生成窗口",
                description = "在窗口起点生成一次箭矢或散射箭矢。",
                iconKey = "bow",
                fields = listOf(
                    AuthoringFieldSchema("arrow_count", AuthoringFieldType.INT, 1),
                    AuthoringFieldSchema("horizontal_angle_step", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("vertical_angle_step", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("speed", AuthoringFieldType.FLOAT, 3.0),
                    AuthoringFieldSchema("inaccuracy", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("damage", AuthoringFieldType.FLOAT, 2.0),
                    AuthoringFieldSchema("forward_offset", AuthoringFieldType.FLOAT, 0.5),
                    AuthoringFieldSchema("vertical_offset", AuthoringFieldType.FLOAT, -0.15),
                    AuthoringFieldSchema("source_bone", AuthoringFieldType.BONE, "rightItem"),
                    AuthoringFieldSchema("aim_at_target", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("target_height_ratio", AuthoringFieldType.FLOAT, 0.65),
                    AuthoringFieldSchema("lead_seconds", AuthoringFieldType.FLOAT, 0.1)
                ),
                minSpan = 0.05,
                capabilities = setOf(ActionWindowCapability.ARROW_PROJECTILE),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = PARTICLE_EFFECT_WINDOW,
                localId = "particle_effect_window",
                displayName = "粒子效果窗口",
                description = "在 Action 时间范围内播放只读粒子资源。",
                iconKey = "particle",
                fields = listOf(
                    AuthoringFieldSchema("particle_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("count", AuthoringFieldType.INT, 1),
                    AuthoringFieldSchema(
                        "position_mode",
                        AuthoringFieldType.ENUM,
                        "world",
                        listOf("world", "follow_bone", "bone_fixed")
                    ),
                    AuthoringFieldSchema("position", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("bone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("offset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("rotation", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("range", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema(
                        "play_mode",
                        AuthoringFieldType.ENUM,
                        "once",
                        listOf("once", "continuous")
                    ),
                    AuthoringFieldSchema(
                        "end_mode",
                        AuthoringFieldType.ENUM,
                        "remove",
                        listOf("remove", "stop_emitting", "let_finish")
                    )
                ),
                minSpan = 1.0,
                capabilities = setOf(ActionWindowCapability.PARTICLE_EFFECT),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = BLADE_TRAIL_WINDOW,
                localId = "blade_trail_window",
                displayName = "轨迹效果窗口",
                description = "在 Action 时间范围内绘制平面刀光或立方体拖尾。",
                iconKey = "sword",
                fields = listOf(
                    AuthoringFieldSchema("shape", AuthoringFieldType.ENUM, "plane", listOf("plane", "box")),
                    AuthoringFieldSchema("bone", AuthoringFieldType.BONE, "rightItem"),
                    AuthoringFieldSchema("texture", AuthoringFieldType.STRING, "spark_core:textures/test.png"),
                    AuthoringFieldSchema("offsetForward", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetRight", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetUp", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("planeLength", AuthoringFieldType.FLOAT, 1.2, visibleWhen = mapOf("shape" to setOf("plane"))),
                    AuthoringFieldSchema("planeBandWidth", AuthoringFieldType.FLOAT, 0.25, visibleWhen = mapOf("shape" to setOf("plane"))),
                    AuthoringFieldSchema("boxLength", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("boxWidth", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("boxHeight", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("lifetime", AuthoringFieldType.INT, 15)
                ),
                minSpan = 0.3,
                capabilities = setOf(ActionWindowCapability.BLADE_TRAIL),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_WINDOW,
                localId = "attack_window",
                displayName = "攻击窗口",
                description = "用于攻击判定的定时窗口。",
                iconKey = "sword",
                fields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("hitOnce", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("hit_sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("hit_sound_volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("hit_sound_pitch", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema(
                        "attackId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "enterTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.open",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "exitTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.close",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    )
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.ATTACK_HITBOX
                ),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            ),
            ActionWindowTypeDefinition(
                id = COLLISION_WINDOW,
                localId = "collision_window",
                displayName = "独立碰撞框窗口",
                description = "在动作时间范围内检测接触，不参与伤害或防御结算。",
                iconKey = "box",
                fields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("hitOnce", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("detectBody", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("detectAttackBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("detectDefenseBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("detectCollisionBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema(
                        "collisionId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    )
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.COLLISION_HITBOX
                ),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = DEFENSE_WINDOW,
                localId = "defense_window",
                displayName = "防御窗口",
                description = "在动作时间范围内提供格挡或招架碰撞框。",
                iconKey = "shield",
                fields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema(
                        "defenseId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "defenseMode",
                        AuthoringFieldType.ENUM,
                        "block",
                        listOf("block", "parry"),
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema("damageImmunity", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("noVolume", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema(
                        "enterTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.defense.hit_window.open",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "exitTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.defense.hit_window.close",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    )
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.DEFENSE_HITBOX
                ),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            ),
            ActionWindowTypeDefinition(
                id = INPUT_ROUTING_WINDOW,
                localId = "input_routing_window",
                displayName = "输入导向窗口",
                description = "直接接收窗口内输入，也可消费此前缓存，并导向 Section 或 Action。",
                iconKey = "route",
                fields = listOf(
                    AuthoringFieldSchema("inputTag", AuthoringFieldType.GAMEPLAY_TAG, ""),
                    AuthoringFieldSchema(
                        "routeTarget",
                        AuthoringFieldType.ENUM,
                        "internal_section",
                        listOf("internal_section", "action", "external_section")
                    ),
                    AuthoringFieldSchema(
                        "targetSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("internal_section", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetPack",
                        AuthoringFieldType.STRING,
                        "default",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetAction",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetSlot",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "startingSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action"))
                    ),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0)
                ),
                capabilities = setOf(ActionWindowCapability.INPUT_ROUTING),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            ),
            ActionWindowTypeDefinition(
                id = PRE_INPUT_WINDOW,
                localId = "pre_input_window",
                displayName = "预输入窗口",
                description = "缓存窗口内收到的所有映射输入，供后续导向窗口消费。",
                iconKey = "queue",
                fields = listOf(
                    AuthoringFieldSchema("cacheSeconds", AuthoringFieldType.FLOAT, 0.5),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0)
                ),
                capabilities = setOf(ActionWindowCapability.INPUT_BUFFER),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            ),
            ActionWindowTypeDefinition(
                id = DEFAULT_WINDOW,
                localId = "default_window",
                displayName = "基础窗口",
                description = "执行通知子图的基础窗口。",
                iconKey = "range",
                capabilities = setOf(ActionWindowCapability.NOTIFY_GRAPH)
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_ATTRACTION_WINDOW,
                localId = "attack_attraction_window",
                displayName = "攻击吸附窗口",
                description = "窗口持续期间按剩余距离和剩余时间补足攻击位移。",
                iconKey = "magnet",
                fields = listOf(
                    AuthoringFieldSchema("attractionDistance", AuthoringFieldType.FLOAT, 2.5)
                ),
                capabilities = setOf(ActionWindowCapability.ATTACK_ATTRACTION),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            ),
            ActionWindowTypeDefinition(
                id = TARGET_ALIGNMENT_WINDOW,
                localId = "target_alignment_window",
                displayName = "目标对齐窗口",
                description = "进入时对齐目标，并在窗口持续期间固定玩家朝向。",
                iconKey = "crosshair",
                capabilities = setOf(ActionWindowCapability.TARGET_ALIGNMENT),
                installDefaultTemplate = true,
                supportsMetadataPasteboard = true
            )
        )

        /**
         * Built on first access and then shared: standard() returns the same instance on every
         * call, so a register on it adds the type for every holder of the standard registry.
         * Kotlin's default lazy is synchronized, so concurrent first calls build only one
         * registry.
         */
        private val standardRegistry by lazy { ActionWindowTypeRegistry(STANDARD_DEFINITIONS) }

        /** 返回包含全部内置 Action Window 类型的标准注册表。 */
        fun standard(): ActionWindowTypeRegistry = standardRegistry

        /** 创建空注册表。 */
        fun empty(): ActionWindowTypeRegistry = ActionWindowTypeRegistry(emptyList())
    }
}
