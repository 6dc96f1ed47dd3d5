// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a Component that siblings
// can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            // The arguments are added after the key as " [a, b]", unlike Minecraft, where a key
            // with no translation shows alone unless it holds format placeholders.
            out.append(key);
            for (int i = 0; i < args.length; i++) {
                out.append(i == 0 ? " [" : ", ");
                out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                if (i == args.length - 1) out.append(']');
            }
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
