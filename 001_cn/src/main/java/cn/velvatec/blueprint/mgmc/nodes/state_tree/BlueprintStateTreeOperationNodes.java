/*
 * Registers the State Tree operation nodes: pure value nodes for arithmetic, comparison, selection
 * and text conversion, plus exec nodes for a stored counter, a five-way numeric branch and four
 * typed return-value nodes. Exec nodes compute in execute, write their outputs into per-node
 * runtime data keyed by the node id, then fire an exec output. Their getValue reads that data
 * back, with a default for ports not yet written. The counter persists between runs through a
 * state tree variable scope found in the context properties. The return nodes publish their value
 * into the context properties under a per-type key.
 */
package cn.velvatec.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScopeBridge;
import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeVariableScope;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;
import ltd.opens.mg.mc.core.blueprint.engine.TypeConverter;

public final class BlueprintStateTreeOperationNodes {

    /**
     * Only the first register() call registers the nodes; later or concurrent calls return at
     * once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * Category for the arithmetic, logic, select, text, counter and branch nodes; the return nodes
     * use RETURN_VALUE_CATEGORY instead.
     */
    private static final String CATEGORY = "node_category.state_tree.operation";
    private static final String RETURN_VALUE_CATEGORY = "node_category.operation.return_value";

    /**
     * Prefix for the context property each return node writes. The type suffix is appended, so all
     * return nodes of one type share a single key.
     */
    private static final String RETURN_VALUE_SCOPE_KEY = "dbe_state_tree_return_value.";
    private static final String A = "a";
    private static final String B = "b";
    private static final String CONDITION = "condition";
    private static final String WHEN_TRUE = "when_true";
    private static final String WHEN_FALSE = "when_false";
    private static final String INPUT_VALUE = "input_value";
    private static final String INITIAL_VALUE = "initial_value";
    private static final String INCREMENT = "increment";
    private static final String MAX_VALUE = "max_value";
    private static final String CURRENT_VALUE = "current_value";
    private static final String WRAPPED = "wrapped";
    private static final String TEXT = "text";
    private static final String CASE_1 = "case_1";
    private static final String CASE_2 = "case_2";
    private static final String CASE_3 = "case_3";
    private static final String CASE_4 = "case_4";
    private static final String CASE_5 = "case_5";
    private static final String DEFAULT_CASE = "default_case";

    private BlueprintStateTreeOperationNodes() {
    }

    /**
     * Each builder below registers one node type under the dbe_npc namespace.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        registerAddNumber();
        registerGreaterThan();
        registerSelectValue();
        registerToString();
        registerCounter();
        registerNumericBranch();
        registerReturnFloat();
        registerReturnInt();
        registerReturnString();
        registerReturnBoolean();
    }

    /**
     * Both operands go through numberInput, so a non-finite operand counts as 0; for example NaN +
     * 3 gives 3.0.
     */
    private static void registerAddNumber() {
        NodeHelper.setup("dbe_npc", "state_tree_add_number", "node.npc.state_tree_add_number.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_MATH)
                .input(A, "node.npc.port.a", NodeDefinition.PortType.ANY, -5592406, 0)
                .input(B, "node.npc.port.b", NodeDefinition.PortType.ANY, -5592406, 0)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.FLOAT, -11141291)
                .registerValue((node, portId, ctx) -> numberInput(node, ctx, A) + numberInput(node, ctx, B));
    }

    /**
     * Non-finite operands become 0 before comparing, so NaN > -1 yields true.
     */
    private static void registerGreaterThan() {
        NodeHelper.setup("dbe_npc", "state_tree_greater_than", "node.npc.state_tree_greater_than.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_LOGIC)
                .input(A, "node.npc.port.a", NodeDefinition.PortType.ANY, -5592406, 0)
                .input(B, "node.npc.port.b", NodeDefinition.PortType.ANY, -5592406, 0)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> numberInput(node, ctx, A) > numberInput(node, ctx, B));
    }

    /**
     * Only the chosen branch's input is evaluated; the other input is never requested.
     */
    private static void registerSelectValue() {
        NodeHelper.setup("dbe_npc", "state_tree_select_value", "node.npc.state_tree_select_value.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_LOGIC)
                .input(CONDITION, "node.npc.port.condition", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .input(WHEN_TRUE, "node.npc.port.when_true", NodeDefinition.PortType.ANY, -5592406)
                .input(WHEN_FALSE, "node.npc.port.when_false", NodeDefinition.PortType.ANY, -5592406)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.ANY, -5592406)
                .registerValue((node, portId, ctx) -> MgmcNodeSupport.booleanInput(node, ctx, CONDITION)
                        ? NodeLogicRegistry.evaluateInput(node, WHEN_TRUE, ctx)
                        : NodeLogicRegistry.evaluateInput(node, WHEN_FALSE, ctx));
    }

    /**
     * Evaluated afresh on every request; nothing is cached.
     */
    private static void registerToString() {
        NodeHelper.setup("dbe_npc", "state_tree_to_string", "node.npc.state_tree_to_string.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .input("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .output(TEXT, "node.npc.port.text", NodeDefinition.PortType.STRING, -13312)
                .registerValue((node, portId, ctx) -> TypeConverter.toString(
                        NodeLogicRegistry.evaluateInput(node, "value", ctx),
                        ctx));
    }

    /**
     * Steps a named integer kept in the state tree variable scope, and wraps back to the initial
     * value once the next value would exceed the maximum.
     */
    private static void registerCounter() {
        NodeHelper.setup("dbe_npc", "state_tree_counter", "node.npc.state_tree_counter.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .execIn()
                .execOut()
                .input("name", "node.npc.port.variable", NodeDefinition.PortType.STRING, -13312, "")
                .input(INITIAL_VALUE, "node.npc.port.initial_value", NodeDefinition.PortType.INT, -13391309, 1)
                .input(INCREMENT, "node.npc.port.increment", NodeDefinition.PortType.INT, -13391309, 1)
                .input(MAX_VALUE, "node.npc.port.max_value", NodeDefinition.PortType.INT, -13391309, 5)
                .output("value", "node.mgmc.port.value", NodeDefinition.PortType.INT, -13391309)
                .output(CURRENT_VALUE, "node.npc.port.current_value", NodeDefinition.PortType.INT, -13391309)
                .output(WRAPPED, "node.npc.port.wrapped", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The scope is resolved on every execution rather than held, so whatever
                        // scope is currently in the context properties is the one used.
                        BlueprintStateTreeVariableScope scope = variableScope(ctx);
                        String name = MgmcNodeSupport.stringInput(node, ctx, "name").trim();
                        int initial = MgmcNodeSupport.intInput(node, ctx, INITIAL_VALUE);
                        int increment = MgmcNodeSupport.intInput(node, ctx, INCREMENT);
                        // The maximum is raised to the initial value when it is lower, so a wrap
                        // always lands in range; for example initial 3 with max 0 acts as max 3.
                        int max = Math.max(initial, MgmcNodeSupport.intInput(node, ctx, MAX_VALUE));
                        // Without a scope or with a blank name nothing is read, so every run
                        // behaves like the first one.
                        Object storedValue = scope == null || name.isBlank()
                                ? null
                                : scope.getStateTreeVariable(name);
                        // Trace with the defaults 1, 1, 5: the first run finds nothing stored, so
                        // current is 1 and next is 1. A stored 1 gives next 2. A stored 5 gives 6,
                        // which exceeds 5, so wrapped is true and next resets to 1. Only the upper
                        // bound is tested.
                        int current = valueAsInt(storedValue, initial);
                        boolean missing = storedValue == null;
                        int next = missing ? initial : current + increment;
                        boolean wrapped = next > max;
                        if (wrapped) {
                            next = initial;
                        }
                        // result reports whether the new value was actually stored; the outputs
                        // below are still written when it is false.
                        boolean result = scope != null && !name.isBlank() && scope.setStateTreeVariable(name, next);
                        // Outputs are written before exec fires, so nodes downstream of exec read
                        // this run's values.
                        ctx.setRuntimeData(nodeId(node), "value", next);
                        ctx.setRuntimeData(nodeId(node), CURRENT_VALUE, current);
                        ctx.setRuntimeData(nodeId(node), WRAPPED, wrapped);
                        ctx.setRuntimeData(nodeId(node), "result", result);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Before the first execute the boolean ports read false and the integer
                        // ports read 0.
                        Object defaultValue = "result".equals(portId) || WRAPPED.equals(portId)
                                ? false
                                : 0;
                        return ctx.getRuntimeData(nodeId(node), portId, defaultValue);
                    }
                });
    }

    /**
     * Routes execution to one of five exec outputs by integer value, with default_case for any
     * other value.
     */
    private static void registerNumericBranch() {
        NodeHelper.setup("dbe_npc", "state_tree_numeric_branch", "node.npc.state_tree_numeric_branch.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_LOGIC)
                .execIn()
                .input("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406, 1)
                .output(CASE_1, "node.npc.port.case_1", NodeDefinition.PortType.EXEC, -1)
                .output(CASE_2, "node.npc.port.case_2", NodeDefinition.PortType.EXEC, -1)
                .output(CASE_3, "node.npc.port.case_3", NodeDefinition.PortType.EXEC, -1)
                .output(CASE_4, "node.npc.port.case_4", NodeDefinition.PortType.EXEC, -1)
                .output(CASE_5, "node.npc.port.case_5", NodeDefinition.PortType.EXEC, -1)
                .output(DEFAULT_CASE, "node.npc.port.default_case", NodeDefinition.PortType.EXEC, -1)
                .output(CURRENT_VALUE, "node.npc.port.current_value", NodeDefinition.PortType.INT, -13391309)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A null input falls back to 1 and so takes case_1. For example 3 fires
                        // case_3 with result true, and 7 fires default_case with result false.
                        int value = valueAsInt(NodeLogicRegistry.evaluateInput(node, "value", ctx), 1);
                        String branch = switch (value) {
                            case 1 -> CASE_1;
                            case 2 -> CASE_2;
                            case 3 -> CASE_3;
                            case 4 -> CASE_4;
                            case 5 -> CASE_5;
                            default -> DEFAULT_CASE;
                        };
                        // matched is false exactly when no numbered case was chosen.
                        boolean matched = !DEFAULT_CASE.equals(branch);
                        ctx.setRuntimeData(nodeId(node), CURRENT_VALUE, value);
                        ctx.setRuntimeData(nodeId(node), "result", matched);
                        // Exactly one exec output fires per run; current_value and result are set
                        // first so the fired branch can read them.
                        NodeLogicRegistry.triggerExec(node, branch, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // A node that has not executed reports 0 for current_value and false for
                        // result.
                        Object defaultValue = "result".equals(portId) ? false : 0;
                        return ctx.getRuntimeData(nodeId(node), portId, defaultValue);
                    }
                });
    }

    /**
     * finiteNumber turns NaN and infinities into 0.0, so the float output is always finite.
     */
    private static void registerReturnFloat() {
        registerReturnValue(
                "state_tree_return_float",
                "node.npc.state_tree_return_float.name",
                NodeDefinition.PortType.FLOAT,
                -11141291,
                0.0D,
                "float",
                (value, ctx) -> finiteNumber(TypeConverter.toDouble(value))
        );
    }

    /**
     * Integer return uses TypeConverter.toInt directly; a null result from the converter would be
     * replaced by the fallback 0.
     */
    private static void registerReturnInt() {
        registerReturnValue(
                "state_tree_return_int",
                "node.npc.state_tree_return_int.name",
                NodeDefinition.PortType.INT,
                -13391309,
                0,
                "int",
                (value, ctx) -> TypeConverter.toInt(value)
        );
    }

    private static void registerReturnString() {
        registerReturnValue(
                "state_tree_return_string",
                "node.npc.state_tree_return_string.name",
                NodeDefinition.PortType.STRING,
                -13312,
                "",
                "string",
                (value, ctx) -> TypeConverter.toString(value, ctx)
        );
    }

    /**
     * Strings go through booleanValue's word list before the generic conversion.
     */
    private static void registerReturnBoolean() {
        registerReturnValue(
                "state_tree_return_boolean",
                "node.npc.state_tree_return_boolean.name",
                NodeDefinition.PortType.BOOLEAN,
                -7208703,
                false,
                "boolean",
                (value, ctx) -> booleanValue(value)
        );
    }

    /**
     * Shared builder for the typed return nodes. fallback is both the input's default and the
     * value used when the converter yields null, and scopeKey is the suffix of the context
     * property.
     */
    private static void registerReturnValue(
            String nodeKey,
            String nameKey,
            NodeDefinition.PortType outputType,
            int outputColor,
            Object fallback,
            String scopeKey,
            BiFunction<Object, NodeContext, Object> converter) {
        NodeHelper.setup("dbe_npc", nodeKey, nameKey)
                .category(RETURN_VALUE_CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .execIn()
                .execOut()
                .input(INPUT_VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406, fallback)
                .output("value", "node.mgmc.port.value", outputType, outputColor)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The value goes into the node's runtime data and into the shared context
                        // property, and a later return node of the same type in the same context
                        // overwrites that property.
                        Object value = convertReturnValue(node, ctx, fallback, converter);
                        ctx.setRuntimeData(nodeId(node), "value", value);
                        ctx.properties.put(RETURN_VALUE_SCOPE_KEY + scopeKey, value);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    // Reads the shared property first, so this port shows the latest value of this
                    // type in the context, possibly set by another return node. Failing that it
                    // uses the node's own runtime value, and if the node has not run, a fresh
                    // conversion of the input.
                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        String key = RETURN_VALUE_SCOPE_KEY + scopeKey;
                        if (ctx.properties.containsKey(key)) {
                            return ctx.properties.get(key);
                        }
                        Object runtimeValue = ctx.getRuntimeData(nodeId(node), "value", null);
                        return runtimeValue == null ? convertReturnValue(node, ctx, fallback, converter) : runtimeValue;
                    }
                });
    }

    /**
     * Returns null when the property is absent or holds another type.
     */
    private static BlueprintStateTreeScopeBridge scope(NodeContext ctx) {
        Object value = ctx.properties.get("spark.state_tree.scope");
        return value instanceof BlueprintStateTreeScopeBridge bridge ? bridge : null;
    }

    /**
     * The variable scope property wins over the full scope bridge when both are set; a null result
     * means the counter can neither read nor store.
     */
    private static BlueprintStateTreeVariableScope variableScope(NodeContext ctx) {
        Object value = ctx.properties.get("spark.state_tree.variable_scope");
        if (value instanceof BlueprintStateTreeVariableScope scope) {
            return scope;
        }
        // 完整 Scope 同样可作为变量作用域使用。
        return scope(ctx);
    }

    /**
     * Maps NaN and infinities to 0, so they never reach the arithmetic and comparison nodes as
     * operands.
     */
    private static double numberInput(JsonObject node, NodeContext ctx, String pinId) {
        Object value = NodeLogicRegistry.evaluateInput(node, pinId, ctx);
        double number = TypeConverter.toDouble(value);
        return Double.isFinite(number) ? number : 0.0D;
    }

    /**
     * A null conversion result is replaced by fallback; any other result is returned unchanged.
     */
    private static Object convertReturnValue(JsonObject node,
                                             NodeContext ctx,
                                             Object fallback,
                                             BiFunction<Object, NodeContext, Object> converter) {
        Object converted = converter.apply(NodeLogicRegistry.evaluateInput(node, INPUT_VALUE, ctx), ctx);
        return converted == null ? fallback : converted;
    }

    private static double finiteNumber(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * Text is trimmed and lowercased with the root locale, so "YES" and " On " match. The listed
     * Chinese and English yes/no words and "1"/"0" are decided here; any other text, and any
     * non-string, goes to TypeConverter.toBoolean.
     */
    private static boolean booleanValue(Object value) {
        if (value instanceof String text) {
            String normalized = text.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("是") || normalized.equals("真") || normalized.equals("yes")
                    || normalized.equals("y") || normalized.equals("on") || normalized.equals("1")) {
                return true;
            }
            if (normalized.equals("否") || normalized.equals("假") || normalized.equals("no")
                    || normalized.equals("n") || normalized.equals("off") || normalized.equals("0")) {
                return false;
            }
        }
        return TypeConverter.toBoolean(value);
    }

    /**
     * Only null takes the fallback; every other value goes to TypeConverter.toInt.
     */
    private static int valueAsInt(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        return TypeConverter.toInt(value);
    }

    /**
     * Nodes without an id get the empty key and so share one runtime-data slot.
     */
    private static String nodeId(JsonObject node) {
        return node.has("id") ? node.get("id").getAsString() : "";
    }
}
