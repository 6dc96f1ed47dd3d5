/*
 * Edits an NPC's name, combat and vision stats, attack interval, model and state tree through one
 * text box and seven trackpads. The host owns the current settings payload; every edit funnels
 * into replace, which builds a new payload with NpcWorkspaceSettingsService.copy and hands it back
 * through the host. The inputs are attached to a parent once, then updateVisibility shows them per
 * tab and refreshText pushes the host's values into them. commitAndSync reads every input back
 * into one payload and then asks the host to sync. Most methods do nothing when the host has no
 * settings.
 */
package cn.velvatec.ui.workspace.npc.editor;

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.ui.DbeUiI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.input.text.UIBaseTextbox;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;

public final class NpcWorkspaceEditorController {
    /**
     * Source of the settings payload; the controller keeps no copy of its own and rereads it on
     * every call, so each edit builds on the latest payload.
     */
    private final Host host;

    private final UITextbox nameInput;
    private final UITrackpad healthInput;
    private final UITrackpad speedInput;
    private final UITrackpad damageInput;
    private final UITrackpad rangeInput;
    private final UITrackpad fovInput;
    private final UITrackpad visionRangeInput;
    private final UITrackpad intervalInput;
    /**
     * Fixed-order list of the seven trackpads for bulk attach, hide, focus and drag checks; the
     * name box is handled separately.
     */
    private final List<UITrackpad> numberInputs;

    /**
     * Each trackpad callback calls update with its own Field, so one change rewrites only that
     * value. The limits here bound the widget, and update clamps again. The interval trackpad is
     * the only one that is integer-only.
     */
    public NpcWorkspaceEditorController(Host host) {
        this.host = host;
        this.nameInput = new UITextbox(80, this::setName).delayedInput();
        this.nameInput.setColor(0xFFE8EAED, false);
        this.healthInput = trackpad(value -> this.update(Field.HEALTH, value), 1.0D, 1024.0D, 1.0D, false);
        this.speedInput = trackpad(value -> this.update(Field.SPEED, value), 0.0D, 16.0D, 0.05D, false);
        this.damageInput = trackpad(value -> this.update(Field.DAMAGE, value), 0.0D, 2048.0D, 1.0D, false);
        this.rangeInput = trackpad(value -> this.update(Field.RANGE, value), 0.0D, 128.0D, 1.0D, false);
        this.fovInput = trackpad(value -> this.update(Field.FOV, value), 1.0D, 360.0D, 5.0D, false);
        this.visionRangeInput = trackpad(value -> this.update(Field.VISION_RANGE, value), 0.0D, 256.0D, 1.0D, false);
        this.intervalInput = trackpad(value -> this.update(Field.INTERVAL, value), 1.0D, 72_000.0D, 5.0D, true);
        this.numberInputs = List.of(
                this.healthInput,
                this.speedInput,
                this.damageInput,
                this.rangeInput,
                this.fovInput,
                this.visionRangeInput,
                this.intervalInput
        );
    }

    /**
     * Inputs start hidden until updateVisibility shows them. Leaving the name box commits all
     * inputs, not just the name, and then syncs.
     */
    public void attach(UIElement parent) {
        this.nameInput.background(false);
        this.nameInput.setVisible(false);
        this.nameInput.onBlur(input -> this.commitAndSync());
        parent.add(this.nameInput);
        for (UITrackpad input : this.numberInputs) {
            input.setVisible(false);
            parent.add(input);
        }
    }

    public void hideInputs() {
        this.nameInput.setVisible(false);
        this.numberInputs.forEach(input -> input.setVisible(false));
    }

    public void updateVisibility(int activeTab, boolean modalOpen) {
        // Hiding everything first means a tab switch never leaves the previous tab's inputs
        // showing; with no settings or an open modal, all inputs stay hidden.
        hideInputs();
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null || modalOpen) {
            return;
        }
        // Tab 1 holds the basic stats, tab 2 the AI settings
        this.nameInput.setVisible(activeTab == 1);
        boolean basicVisible = activeTab == 1;
        this.healthInput.setVisible(basicVisible);
        this.speedInput.setVisible(basicVisible);
        this.damageInput.setVisible(basicVisible);
        this.rangeInput.setVisible(basicVisible);
        // A tab value other than 1 or 2 leaves every input hidden.
        boolean aiVisible = activeTab == 2;
        this.fovInput.setVisible(aiVisible);
        this.visionRangeInput.setVisible(aiVisible);
        this.intervalInput.setVisible(aiVisible);
    }

    /**
     * Overwrites widget contents with the host's values, discarding uncommitted typing. After a
     * commit this shows normalized values, such as a blank name shown as "NPC".
     */
    public void refreshText() {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null) {
            return;
        }
        this.nameInput.setText(settings.getName());
        this.healthInput.setValue(settings.getHealth());
        this.speedInput.setValue(settings.getSpeed());
        this.damageInput.setValue(settings.getAttackDamage());
        this.rangeInput.setValue(settings.getAttackRange());
        this.fovInput.setValue(settings.getVisionFov());
        this.visionRangeInput.setValue(settings.getVisionRange());
        this.intervalInput.setValue(settings.getAttackInterval());
    }

    public void commitAndSync() {
        commitVisibleInputs();
        this.host.sync();
    }

    public void commitInputs() {
        commitVisibleInputs();
    }

    /**
     * Lets callers check whether typing is in progress, covering the name box and each trackpad's
     * text field.
     */
    public boolean hasFocusedInput() {
        if (this.nameInput.isFocused()) {
            return true;
        }
        return this.numberInputs.stream().anyMatch(UIBaseTextbox::isFocused);
    }

    public boolean hasDraggingInput() {
        return this.numberInputs.stream().anyMatch(UITrackpad::isDragging);
    }

    /**
     * True only while a trackpad is being dragged and its value differs from the stored one, e.g.
     * health dragged to 25 while settings hold 20.
     */
    public boolean hasDraggingValueChanged() {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null) {
            return false;
        }
        return changed(this.healthInput, settings.getHealth())
                || changed(this.speedInput, settings.getSpeed())
                || changed(this.damageInput, settings.getAttackDamage())
                || changed(this.rangeInput, settings.getAttackRange())
                || changed(this.fovInput, settings.getVisionFov())
                || changed(this.visionRangeInput, settings.getVisionRange())
                || changed(this.intervalInput, settings.getAttackInterval());
    }

    /**
     * Releases any trackpad stuck mid-drag by faking a left-button release: mouseButton is forced
     * to 0 for subMouseReleased, and the finally block restores the real button even if a release
     * throws.
     */
    public void finishActiveDrag() {
        UIContext context = this.nameInput.getContext();
        int originalButton = context.mouseButton;
        try {
            context.mouseButton = 0;
            for (UITrackpad input : this.numberInputs) {
                if (input.isDragging()) {
                    input.subMouseReleased(context);
                }
            }
        } finally {
            context.mouseButton = originalButton;
        }
    }

    /**
     * Shows the name box, reloads it from settings and gives it keyboard focus, whatever tab is
     * active.
     */
    public void focusName() {
        if (this.host.settings() == null) {
            return;
        }
        this.nameInput.setVisible(true);
        this.nameInput.setText(this.host.settings().getName());
        this.nameInput.getContext().focus(this.nameInput);
    }

    /**
     * Bundles the caller's labels with the live input widgets, so the view lays out and draws the
     * same objects this controller reads from.
     */
    public NpcWorkspaceEditorView.State viewState(int activeTab,
                                                  String currentLabel,
                                                  boolean dirty,
                                                  String modelLabel,
                                                  String graphLabel,
                                                  String factionLabel,
                                                  String stateTreeLabel,
                                                  String sourceLabel,
                                                  String sourceId,
                                                  boolean placedNpc) {
        return new NpcWorkspaceEditorView.State(
                activeTab,
                currentLabel,
                dirty,
                modelLabel,
                graphLabel,
                factionLabel,
                stateTreeLabel,
                sourceLabel,
                sourceId,
                placedNpc,
                this.nameInput,
                this.healthInput,
                this.speedInput,
                this.damageInput,
                this.rangeInput,
                this.fovInput,
                this.visionRangeInput,
                this.intervalInput
        );
    }


    /**
     * Despite the name, this reads every input, visible or not, and writes them all in one
     * payload. It then calls refreshText so the widgets show the normalized result.
     */
    private void commitVisibleInputs() {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null) {
            return;
        }
        // A null textbox value falls back to the stored name; after trimming, a blank result
        // becomes "NPC".
        String name = text(this.nameInput, settings.getName()).trim();
        if (name.isBlank()) {
            name = "NPC";
        }
        // The interval is truncated, then raised to at least 1: 0.9 becomes 0, then 1.
        replace(
                name,
                (float) this.healthInput.getValue(),
                (float) this.fovInput.getValue(),
                (float) this.visionRangeInput.getValue(),
                (float) this.speedInput.getValue(),
                (float) this.damageInput.getValue(),
                Math.max(1, (int) this.intervalInput.getValue()),
                (float) this.rangeInput.getValue(),
                settings.getStateTreeBindings(),
                settings.getCurrentModelIndex(),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.input_changed")
        );
        refreshText();
    }

    /**
     * Textbox callback: only the name changes, and the other values come from settings rather than
     * the widgets, so unsent trackpad edits are not picked up here.
     */
    private void setName(String value) {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null) {
            return;
        }
        String name = value == null || value.isBlank() ? "NPC" : value.trim();
        replace(
                name,
                settings.getHealth(),
                settings.getVisionFov(),
                settings.getVisionRange(),
                settings.getSpeed(),
                settings.getAttackDamage(),
                settings.getAttackInterval(),
                settings.getAttackRange(),
                settings.getStateTreeBindings(),
                settings.getCurrentModelIndex(),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.name_changed")
        );
    }

    /**
     * Starts from the stored values and overrides only the one named by field, so a single
     * trackpad change never carries other widgets' edits. Each field gets its own status message.
     */
    private void update(Field field, Number valueNumber) {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null) {
            return;
        }
        float health = settings.getHealth();
        float fov = settings.getVisionFov();
        float visionRange = settings.getVisionRange();
        float speed = settings.getSpeed();
        float damage = settings.getAttackDamage();
        float range = settings.getAttackRange();
        int interval = settings.getAttackInterval();
        String status;
        switch (field) {
            case HEALTH -> {
                health = Math.max(1.0F, valueNumber.floatValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.health_changed");
            }
            case SPEED -> {
                speed = Math.max(0.0F, valueNumber.floatValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.speed_changed");
            }
            case DAMAGE -> {
                damage = Math.max(0.0F, valueNumber.floatValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.damage_changed");
            }
            case RANGE -> {
                range = Math.max(0.0F, valueNumber.floatValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.range_changed");
            }
            case FOV -> {
                // FOV is clamped on both sides: 400 becomes 360 and 0 becomes 1.
                fov = Math.max(1.0F, Math.min(360.0F, valueNumber.floatValue()));
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.fov_changed");
            }
            case VISION_RANGE -> {
                visionRange = Math.max(0.0F, valueNumber.floatValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.vision_changed");
            }
            case INTERVAL -> {
                // intValue truncates, so 12.8 gives 12, and anything below 1 gives 1.
                interval = Math.max(1, valueNumber.intValue());
                status = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.interval_changed");
            }
            default -> throw new IllegalStateException();
        }
        replace(
                settings.getName(),
                health,
                fov,
                visionRange,
                speed,
                damage,
                interval,
                range,
                settings.getStateTreeBindings(),
                settings.getCurrentModelIndex(),
                status
        );
    }

    /**
     * Cycles to the model after the current one, wrapping at the end. When the current index
     * matches no entry, the search leaves nextIndex at 0 and the first model is chosen.
     */
    public void nextModel() {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null || settings.getModels().isEmpty()) {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.no_model_switch"));
            return;
        }
        List<NpcModelOptionPayload> models = settings.getModels();
        int nextIndex = 0;
        for (int index = 0; index < models.size(); index++) {
            if (models.get(index).getModelIndex().equals(settings.getCurrentModelIndex())) {
                nextIndex = index + 1;
                break;
            }
        }
        // With three models and the current at position 2, nextIndex is 3 and wraps to 0.
        if (nextIndex >= models.size()) {
            nextIndex = 0;
        }
        replace(
                settings.getName(),
                settings.getHealth(),
                settings.getVisionFov(),
                settings.getVisionRange(),
                settings.getSpeed(),
                settings.getAttackDamage(),
                settings.getAttackInterval(),
                settings.getAttackRange(),
                settings.getStateTreeBindings(),
                models.get(nextIndex).getModelIndex(),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.model_changed")
        );
    }

    /**
     * Cycles the state tree binding through the available trees and then through no binding. With
     * trees a and b the sequence is a, b, cleared, and then a again, because an empty binding
     * matches no tree name.
     */
    public void nextStateTree() {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        if (settings == null || settings.getAvailableStateTrees().isEmpty()) {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.no_state_tree"));
            return;
        }
        // Only the first existing binding is looked at. The new list holds at most one entry, so
        // any further bindings are dropped.
        String currentBinding = settings.getStateTreeBindings().isEmpty() ? "" : settings.getStateTreeBindings().get(0);
        int nextIndex = 0;
        for (int index = 0; index < settings.getAvailableStateTrees().size(); index++) {
            if (settings.getAvailableStateTrees().get(index).equals(currentBinding)) {
                nextIndex = index + 1;
                break;
            }
        }
        // Past the last tree the binding is cleared
        List<String> bindings = new ArrayList<>();
        if (nextIndex < settings.getAvailableStateTrees().size()) {
            bindings.add(settings.getAvailableStateTrees().get(nextIndex));
        }
        replace(
                settings.getName(),
                settings.getHealth(),
                settings.getVisionFov(),
                settings.getVisionRange(),
                settings.getSpeed(),
                settings.getAttackDamage(),
                settings.getAttackInterval(),
                settings.getAttackRange(),
                bindings,
                settings.getCurrentModelIndex(),
                bindings.isEmpty()
                        ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.state_tree_cleared")
                        : DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.state_tree_changed")
        );
    }

    /**
     * Central write path. previous must be non-null; every caller checks this first. The faction
     * is always kept from previous.
     */
    private void replace(String name,
                         float health,
                         float fov,
                         float visionRange,
                         float speed,
                         float damage,
                         int interval,
                         float range,
                         List<String> stateTreeBindings,
                         String modelIndex,
                         String status) {
        S2COpenNpcBasicEditorPayload previous = this.host.settings();
        S2COpenNpcBasicEditorPayload next = NpcWorkspaceSettingsService.copy(
                previous,
                name,
                health,
                fov,
                visionRange,
                speed,
                damage,
                interval,
                range,
                previous.getFactionId(),
                stateTreeBindings,
                modelIndex
        );
        // When the sync key is unchanged, the payload is stored without a change notice. This lets
        // purely local differences update without marking the editor as changed.
        if (NpcWorkspaceSettingsService.syncKey(previous).equals(NpcWorkspaceSettingsService.syncKey(next))) {
            this.host.settings(next);
            return;
        }
        // A null status also stores the payload silently; otherwise host.changed receives both the
        // payload and the message.
        if (status == null) {
            this.host.settings(next);
            return;
        }
        this.host.changed(next, status);
    }

    /**
     * Guards against a null text from the widget by returning the fallback.
     */
    private static String text(UITextbox textbox, String fallback) {
        String value = textbox.getText();
        return value == null ? fallback : value;
    }

    /**
     * Requires an active drag, so values that were typed in or committed never count as drag
     * changes.
     */
    private static boolean changed(UITrackpad input, double value) {
        return input.isDragging() && Double.compare(input.getValue(), value) != 0;
    }

    /**
     * Shared trackpad setup: range limits, step, numbers-only and delayed input, with the text
     * color set to match the name box.
     */
    private static UITrackpad trackpad(Consumer<Double> callback, double min, double max, double increment, boolean integer) {
        UITrackpad input = new UITrackpad(callback).limit(min, max).increment(increment).onlyNumbers().delayedInput();
        input.textbox.setColor(0xFFE8EAED);
        if (integer) {
            input.integer();
        }
        return input;
    }

    /**
     * Selects which single value update overrides.
     */
    private enum Field {
        HEALTH,
        SPEED,
        DAMAGE,
        RANGE,
        FOV,
        VISION_RANGE,
        INTERVAL
    }

    /**
     * Implemented by the owning screen. settings() may return null when no NPC is loaded. changed
     * is for user edits that carry a status message, status only shows a message, and sync is
     * requested after a full commit.
     */
    public interface Host {
        S2COpenNpcBasicEditorPayload settings();

        void settings(S2COpenNpcBasicEditorPayload settings);

        void changed(S2COpenNpcBasicEditorPayload settings, String status);

        void status(String status);

        void sync();
    }
}
