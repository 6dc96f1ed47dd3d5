/*
 * Builds the blueprint NodeContext.Builder for one state-tree script request. The trigger fields
 * come from the request's entity, and the args come from the event's "data" entry or, without one,
 * from the event payload. Request details, the shared scope bridge, the parameter snapshot and any
 * per-state variable defaults are stored as named properties. The caller receives the builder
 * unbuilt, so it can add more before building.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog;
import cn.velvatec.state_tree.model.SCXML;
import cn.velvatec.state_tree.runtime.StateTreeVariableDefaults;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;

/**
 * Creates the MGMC blueprint event context for state_tree action execution.
 */
public final class BlueprintStateTreeContextFactory {
    /**
     * Property keys under which the values below are stored in the context.
     */
    public static final String PROPERTY_SCOPE = "spark.state_tree.scope";
    public static final String PROPERTY_VARIABLE_SCOPE = "spark.state_tree.variable_scope";
    public static final String PROPERTY_STATE_TREE_ID = "state_tree_id";
    public static final String PROPERTY_STATE_ID = "state_id";
    public static final String PROPERTY_PHASE = "phase";
    public static final String PROPERTY_EVENT_NAME = "event_name";
    public static final String PROPERTY_EVENT_PAYLOAD = "event_payload";
    public static final String PROPERTY_EVENT_MEMBER_PORTS = "event_member_ports";
    public static final String PROPERTY_PARAMETER_SNAPSHOT = "parameter_snapshot";
    public static final String PROPERTY_ARGS_LIST = "args_list";
    public static final String PROPERTY_SUBGRAPH_FRAME = "state_tree_subgraph_frame";
    public static final String PROPERTY_STATE_VARIABLE_DEFAULTS = "state_variable_defaults";
    
    private BlueprintStateTreeContextFactory() {
    }
    
    public static NodeContext.Builder create(StateTreeScriptRequest request, String blueprintName,
        BlueprintStateTreeScopeBridge scope) {
        Entity entity = request.getEntity();
        Map<String, ?> eventData = request.getEventData();
        Map<String, Object> eventPayload = BlueprintEventPayloads.stateTreeEventPayload(eventData);
        List<Object> args = BlueprintEventPayloads.payloadArgs(
            eventData.containsKey("data") ? eventData.get("data") : eventPayload);
        // A null event name becomes "" so the properties below never hold null for it.
        String stateTreeEventName = stateTreeEventNameProperty(request.getEventName());
        
        NodeContext.Builder builder = new NodeContext.Builder(entity.level())
                .blueprintName(blueprintName)
                .eventName(blueprintEventNameFilter(stateTreeEventName))
                .args(args.stream().map(String::valueOf).toArray(String[]::new))
                .triggerUuid(entity.getUUID().toString())
                .triggerName(entity.getName().getString())
                .triggerEntity(entity)
                .triggerX(entity.getX())
                .triggerY(entity.getY())
                .triggerZ(entity.getZ())
                .triggerSpeed(entity.getDeltaMovement().horizontalDistance());
        // The same bridge object is stored under both scope keys.
        builder.addProperty(PROPERTY_SCOPE, scope)
                .addProperty(PROPERTY_VARIABLE_SCOPE, scope)
                .addProperty(PROPERTY_STATE_TREE_ID, request.getStateTreeId().toString())
                .addProperty(PROPERTY_STATE_ID, request.getStateId() == null ? "" : request.getStateId())
                .addProperty(PROPERTY_PHASE, request.getPhase().name())
                .addProperty(PROPERTY_EVENT_NAME, stateTreeEventName)
                .addProperty(PROPERTY_EVENT_PAYLOAD, eventPayload)
                .addProperty(PROPERTY_EVENT_MEMBER_PORTS, StateTreeEventMemberCatalog.visiblePortsForEvent(stateTreeEventName))
                .addProperty(PROPERTY_PARAMETER_SNAPSHOT, parameterSnapshot(request))
                .addProperty(PROPERTY_ARGS_LIST, args);
        // Runs after the other properties and adds the defaults property only when there is
        // something to add.
        seedStateVariables(builder, request);
        return builder;
    }
    
    static String blueprintEventNameFilter(String stateTreeEventName) {
        return "";
    }
    
    static String stateTreeEventNameProperty(String eventName) {
        return eventName == null ? "" : eventName;
    }
    
    private static Object parameterSnapshot(StateTreeScriptRequest request) {
        Object snapshot = request.getScxmlContext().get("__stateTree_parameterSnapshot");
        return snapshot instanceof Map<?, ?> ? snapshot : Collections.emptyMap();
    }

    private static void seedStateVariables(NodeContext.Builder builder, StateTreeScriptRequest request) {
        Object definition = request.getScxmlContext().get("definition");
        // The state variable defaults come from the SCXML metadata for the current state; without
        // an SCXML definition or with no defaults, the property is left unset.
        if (!(definition instanceof SCXML scxml)) return;
        Map<String, ?> defaults = StateTreeVariableDefaults.stateDefaults(scxml.getMetadata(), request.getStateId());
        if (defaults.isEmpty()) return;
        // The defaults are copied into a LinkedHashMap, so the stored map keeps their order.
        builder.addProperty(PROPERTY_STATE_VARIABLE_DEFAULTS, new LinkedHashMap<>(defaults));
    }
}
