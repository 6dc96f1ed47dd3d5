// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field. While
// focused and editable it takes typed characters and the editing keys (backspace, delete, arrows,
// home, end) at its cursor, keeps to its maximum length and filter, and tells its responder of each
// change.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    /** Puts the text in at the cursor, cut to what still fits. */
    public void insertText(String text) {
        // Inserted text is not stripped of characters barred from chat here, unlike in Minecraft's
        // field.
        String inserted = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += inserted.length();
        changed();
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /**
     * select is ignored because this stub keeps no selection; Minecraft's field extends a
     * highlighted range when it is true.
     */
    public void moveCursorToStart(boolean select) {
        setCursorPosition(0);
    }

    public void moveCursorToEnd(boolean select) {
        setCursorPosition(value.length());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public int getTextColor() {
        return editable ? textColor : textColorUneditable;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the text is drawn with a shadow; nothing is drawn by the stand-in. */
    private boolean textShadow = true;

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public Font getFont() {
        return font;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click only sets focus here; Minecraft's field also moves the cursor to the clicked
        // character.
        boolean inside = isMouseOver(mouseX, mouseY);
        if (canLoseFocus) setFocused(inside);
        return inside && visible;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled; Minecraft's field also copies, cuts, pastes and selects
        // all with Ctrl and selects with Shift.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> deleteChars(-1);
            case InputConstants.KEY_DELETE -> deleteChars(1);
            case InputConstants.KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case InputConstants.KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case InputConstants.KEY_HOME -> moveCursorToStart(false);
            case InputConstants.KEY_END -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Only ISO control characters are refused, so a section sign gets typed here, though
        // Minecraft's field refuses it.
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }
}
