// Stand-in for SpruceUI's dev.lambdaurora.spruceui.option.SpruceStringOption: a named text option that
// reads its value from a getter and writes edits through a setter, when the optional predicate accepts them.
package dev.lambdaurora.spruceui.option;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class SpruceStringOption {
    private final String key;
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    private final Predicate<String> predicate;
    private final Component tooltip;

    public SpruceStringOption(String key, Supplier<String> getter, Consumer<String> setter, Predicate<String> predicate, Component tooltip) {
        this.key = key;
        this.getter = getter;
        this.setter = setter;
        this.predicate = predicate;
        this.tooltip = tooltip;
    }

    public String getKey() { return key; }

    public String get() { return getter.get(); }

    /** Writes the value when the predicate (if any) accepts it; returns whether it was written. */
    public boolean set(String value) {
        if (predicate != null && !predicate.test(value)) return false;
        setter.accept(value);
        return true;
    }

    public Component getTooltip() { return tooltip; }
}
