/*
 * Access to state tree variables by id: an existence check, a read, and a write that reports
 * success as a boolean.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

public interface BlueprintStateTreeVariableScope {
    boolean hasStateTreeVariable(String variableId);

    Object getStateTreeVariable(String variableId);

    boolean setStateTreeVariable(String variableId, Object value);
}
