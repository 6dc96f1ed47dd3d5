/*
 * Turns a navigator row into the entries of its right-click menu, with one builder per kind of
 * row. Every entry only forwards to a call on Host, so the factory keeps no state and the host
 * decides what each entry does. Entries that need a selection or an editable item are built
 * disabled rather than left out, so a menu keeps the same entries whatever is selected.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/** Builds the right-click menus of the navigator lists: a bone, an asset, a curve, a managed notify name. */
internal class AnimationEditorNavigatorContextMenuFactory(
    private val host: Host,
) {
    /**
     * All five bone entries are always enabled. The bone name is captured in each lambda, so the
     * chosen entry acts on the row that was clicked.
     */
    fun boneActions(bone: String): List<ContextAction> = listOf(
        ContextAction(aeText("navigator.menu.focus_bone")) { host.focusCameraOnBone(bone) },
        ContextAction(aeText("navigator.menu.copy_bone")) { host.copyBoneName(bone) },
        ContextAction(aeText("navigator.menu.copy_visible_bones")) { host.copyVisibleBoneNames() },
        ContextAction(aeText("navigator.menu.bone_details")) { host.showBoneDetails(bone) },
        ContextAction(aeText("curve.add_bone")) { host.addBoneCurve(bone) },
    )

    /**
     * Open needs an asset name and the path entry needs a path. Save and details stay enabled, and
     * details is handed assetName even when it is null.
     */
    fun assetActions(assetName: String?, path: String?): List<ContextAction> = listOf(
        ContextAction(aeText("action.open"), enabled = assetName != null) { host.openSelectedAsset() },
        ContextAction(aeText("command.save")) { host.saveAsset() },
        ContextAction(aeText("navigator.menu.asset_path"), enabled = path != null) { path?.let(host::showAssetPath) },
        ContextAction(aeText("navigator.menu.asset_details")) { host.showAssetDetails(assetName) },
    )

    /**
     * Adding a curve works without a selected curve; the other eight entries are disabled when
     * hasSelectedCurve is false.
     */
    fun curveActions(hasSelectedCurve: Boolean): List<ContextAction> = listOf(
        ContextAction(aeText("curve.add")) { host.addCurve() },
        ContextAction(aeText("curve.button.key"), enabled = hasSelectedCurve) { host.setCurveKey() },
        ContextAction(aeText("curve.button.delete"), enabled = hasSelectedCurve) { host.deleteCurveKey() },
        ContextAction(aeText("curve.copy_keys"), enabled = hasSelectedCurve) { host.copyCurveKeys() },
        ContextAction(aeText("curve.copy_to_bone"), enabled = hasSelectedCurve) { host.copyCurveToBone() },
        ContextAction(aeText("curve.paste_keys"), enabled = hasSelectedCurve) { host.pasteCurveKeys() },
        ContextAction(aeText("curve.reset"), enabled = hasSelectedCurve) { host.resetCurve() },
        ContextAction(aeText("curve.remove"), enabled = hasSelectedCurve) { host.removeCurve() },
        ContextAction(aeText("curve.stop_edit"), enabled = hasSelectedCurve) { host.stopCurveEdit() },
    )

    /**
     * Rename and delete follow the item's isEditable flag, while find and replace is always
     * offered.
     */
    fun notifyNameActions(item: AnimationEditorNotifyNameItem): List<ContextAction> = listOf(
        ContextAction(aeText("command.rename"), enabled = item.isEditable) { host.renameManagedNotify(item) },
        ContextAction(aeText("command.delete"), enabled = item.isEditable) { host.deleteSelectedManagedNotify() },
        ContextAction(aeText("document_tab.find")) { host.findReplaceManagedNotify() },
    )

    /**
     * The callbacks the menus run. The screen passes its AnimationEditorScreenMenuActions as this
     * host, so these entries share the document operations of the other menus.
     */
    interface Host {
        fun focusCameraOnBone(bone: String)
        fun copyBoneName(bone: String)
        fun copyVisibleBoneNames()
        fun showBoneDetails(bone: String)
        fun openSelectedAsset()
        fun saveAsset()
        fun showAssetPath(path: String)
        fun showAssetDetails(assetName: String?)
        fun stopCurveEdit()
        fun setCurveKey()
        fun deleteCurveKey()
        fun copyCurveKeys()
        fun copyCurveToBone()
        fun pasteCurveKeys()
        fun resetCurve()
        fun addCurve()
        fun addBoneCurve(boneName: String)
        fun removeCurve()
        fun renameManagedNotify(item: AnimationEditorNotifyNameItem)
        fun deleteSelectedManagedNotify()
        fun findReplaceManagedNotify()
    }
}
