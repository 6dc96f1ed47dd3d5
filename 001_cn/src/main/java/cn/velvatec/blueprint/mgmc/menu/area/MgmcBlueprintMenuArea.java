/*
 * Lists the kinds of blueprint editor whose node menu gets its own filtering. Each constant
 * carries a display label, a flag saying whether the menu draws on MGMC node registries, and a
 * free-text note naming the source of its entries. The accessors return these constructor values
 * unchanged.
 */
package cn.velvatec.blueprint.mgmc.menu.area;

public enum MgmcBlueprintMenuArea {
    STATE_TREE_BLUEPRINT("状态树蓝图", false, "StateTreeStructureMenuProvider"),
    STATE_TREE_EXECUTION_BLUEPRINT("状态树执行蓝图", true, "MGMC state-tree and gameplay node registry"),
    ANIMATION_STATE_MACHINE_BLUEPRINT("动画状态机蓝图", false, "SparkAnimationStateMachineMenuProvider"),
    SPARK_ANIMATION_BLUEPRINT("动画状态图", true, "SparkMgmcAnimationNodeRegister"),
    GENERIC("通用蓝图", true, "MGMC generic node registry");

    private final String displayName;
    /**
     * Exposed through usesMgmcNodeMenu. It is false only for the two structure blueprint areas.
     */
    private final boolean mgmcNodeMenu;
    private final String sourceDescription;

    MgmcBlueprintMenuArea(String displayName, boolean mgmcNodeMenu, String sourceDescription) {
        this.displayName = displayName;
        this.mgmcNodeMenu = mgmcNodeMenu;
        this.sourceDescription = sourceDescription;
    }

    public String displayName() {
        return displayName;
    }

    public boolean usesMgmcNodeMenu() {
        return mgmcNodeMenu;
    }

    public String sourceDescription() {
        return sourceDescription;
    }
}
