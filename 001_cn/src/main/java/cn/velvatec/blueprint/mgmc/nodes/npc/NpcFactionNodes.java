/*
 * Registers five graph nodes over the NPC faction service. Two of them are value queries, and
 * three are action nodes. When executed, an action node reads its inputs, calls the service,
 * stores a boolean through setResult, and then fires its exec output through trigger. Its getValue
 * returns that stored value, so its result port reflects the most recent execution. Only
 * BlankNpcEntity instances take part in faction lookups and bindings; any other or null entity
 * gives an empty string, a NEUTRAL relation or false.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.ai.faction.core.NpcFactionService;
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation;
import cn.velvatec.npc.entity.BlankNpcEntity;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;

/**
 * NPC 阵营节点。
 * <p>
 * 将阵营定义、绑定、查询和敌对关系设置暴露给图节点。
 */
public final class NpcFactionNodes {
    /**
     * 防止节点重复注册到 MGMC 核心。
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * 阵营查询节点分类键。
     */
    private static final String CAT_FACTION_QUERY = "node_category.npc.attribute.faction";
    /**
     * 阵营动作节点分类键；与查询分类使用同一个键。
     */
    private static final String CAT_FACTION_ACTION = "node_category.npc.attribute.faction";

    /**
     * These ids are shared between port declarations and switch labels. HOSTILE is both an input
     * of set_faction_hostile and an output of faction_relation.
     */
    private static final String FACTION_ID = "faction_id";
    private static final String DISPLAY_NAME = "display_name";
    private static final String FROM_FACTION = "from_faction";
    private static final String TO_FACTION = "to_faction";
    private static final String HOSTILE = "hostile";
    private static final String RELATION = "relation";

    private NpcFactionNodes() {
    }

    /**
     * 注册阵营定义、绑定、查询和设置敌对关系节点。
     */
    public static void register() {
        // The atomic flag lets only the first call register; later calls return at once.
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerGetEntityFaction();
        registerSetEntityFaction();
        registerFactionRelation();
        registerSetFactionHostile();
        registerDefineFaction();
    }

    /**
     * 注册阵营定义节点，调用后通过阵营服务创建中立阵营。
     */
    private static void registerDefineFaction() {
        // Both string inputs default to empty, and an empty faction id is passed to the service
        // unchecked.
        NodeHelper.setup("dbe_npc", "define_faction", "node.npc.define_faction.name")
                .category(CAT_FACTION_ACTION).color(DbeNodeColors.NPC_FACTION_ATTRIBUTE).execIn()
                .input(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, -13312, "")
                .input(DISPLAY_NAME, "node.npc.port.display_name", NodeDefinition.PortType.STRING, -13312, "")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703).execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String factionId = MgmcNodeSupport.stringInput(node, ctx, FACTION_ID);
                        String displayName = MgmcNodeSupport.stringInput(node, ctx, DISPLAY_NAME);
                        // A blank display name falls back to the id, so id "bandits" with display
                        // "  " is created with display "bandits". New factions always start with
                        // the NEUTRAL relation.
                        boolean result = NpcFactionService.INSTANCE.createFaction(factionId, displayName.isBlank() ? factionId : displayName, NpcFactionRelation.NEUTRAL);
                        // The result is stored before trigger so that nodes running downstream of
                        // the exec output read this run's value and not a stale one.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // portId is ignored because result is the only output port.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * 注册绑定实体到阵营节点，只有实体是 NPC 实体时才修改其所属阵营。
     */
    private static void registerSetEntityFaction() {
        NodeHelper.setup("dbe_npc", "set_entity_faction", "node.npc.set_entity_faction.name")
                .category(CAT_FACTION_ACTION).color(DbeNodeColors.NPC_FACTION_ATTRIBUTE).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, -13312, "")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703).execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A null or non-NPC entity fails the instanceof test, which short-circuits
                        // the service call and leaves the result false.
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        String factionId = MgmcNodeSupport.stringInput(node, ctx, FACTION_ID);
                        // A blank faction id is sent as null rather than as an empty string.
                        boolean result = entity instanceof BlankNpcEntity npc && NpcFactionService.INSTANCE.setNpcFaction(npc, factionId.isBlank() ? null : factionId);
                        MgmcNodeSupport.setResult(node, ctx, result);
                        // The exec output fires whether or not the binding succeeded; graphs
                        // branch on the result port.
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // This returns the value stored by the last execute, or whatever getResult
                        // gives before the first run.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * 注册查询实体所属阵营节点，返回阵营 ID 字符串，无阵营时返回空字符串。
     */
    private static void registerGetEntityFaction() {
        NodeHelper.setup("dbe_npc", "get_entity_faction", "node.npc.get_entity_faction.name")
                .category(CAT_FACTION_QUERY).color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, -13312)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    // The lookup happens only for NPC entities, and a null faction id is turned
                    // into an empty string, so this port never yields null.
                    if (entity instanceof BlankNpcEntity npc) {
                        String factionId = NpcFactionService.INSTANCE.getNpcFactionId(npc);
                        return factionId == null ? "" : factionId;
                    }
                    // A null or non-NPC entity also gives an empty string, so it looks the same as
                    // an NPC with no faction.
                    return "";
                });
    }

    /**
     * 注册设置阵营敌对关系节点。
     */
    private static void registerSetFactionHostile() {
        NodeHelper.setup("dbe_npc", "set_faction_hostile", "node.npc.set_faction_hostile.name")
                .category(CAT_FACTION_ACTION).color(DbeNodeColors.NPC_FACTION_ATTRIBUTE).execIn()
                .input(FROM_FACTION, "node.npc.port.from_faction", NodeDefinition.PortType.STRING, -13312, "")
                .input(TO_FACTION, "node.npc.port.to_faction", NodeDefinition.PortType.STRING, -13312, "")
                .input(HOSTILE, "node.npc.port.hostile", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703).execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String from = MgmcNodeSupport.stringInput(node, ctx, FROM_FACTION);
                        String to = MgmcNodeSupport.stringInput(node, ctx, TO_FACTION);
                        // The hostile input defaults to true, and false maps to NEUTRAL, so this
                        // node can set only those two relations.
                        NpcFactionRelation relation = MgmcNodeSupport.booleanInput(node, ctx, HOSTILE) ? NpcFactionRelation.HOSTILE : NpcFactionRelation.NEUTRAL;
                        // If either id is blank, the service is skipped and the result is false.
                        // For example, from "a" and to "" yields false.
                        boolean result = !from.isBlank() && !to.isBlank() && NpcFactionService.INSTANCE.setRelation(from, to, relation);
                        MgmcNodeSupport.setResult(node, ctx, result);
                        // The exec output fires even when the ids were blank or the service
                        // reported failure.
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * 注册实体间阵营关系查询节点，同时输出关系枚举文本和是否敌对的布尔值。
     */
    private static void registerFactionRelation() {
        NodeHelper.setup("dbe_npc", "faction_relation", "node.npc.faction_relation.name")
                .category(CAT_FACTION_QUERY).color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("target", "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(RELATION, "node.npc.port.relation", NodeDefinition.PortType.STRING, -13312)
                .output(HOSTILE, "node.npc.port.hostile", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    Entity source = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    // The target port passes the trigger's extra entity as its fallback value, and
                    // the result may still be null when handed to the service.
                    Entity target = MgmcNodeSupport.entityInput(node, ctx, "target", ctx.triggerExtraEntity);
                    // A non-NPC or null source is treated as NEUTRAL without consulting the
                    // service, so hostile reads false.
                    NpcFactionRelation relation = source instanceof BlankNpcEntity npc ? NpcFactionService.INSTANCE.getRelationToTarget(npc, target) : NpcFactionRelation.NEUTRAL;
                    return switch (portId) {
                        // Locale.ROOT keeps the lowercasing independent of the JVM's default
                        // locale, so HOSTILE always becomes "hostile".
                        case RELATION -> relation.name().toLowerCase(Locale.ROOT);
                        case HOSTILE -> relation == NpcFactionRelation.HOSTILE;
                        // Unknown port ids return null.
                        default -> null;
                    };
                });
    }
}
