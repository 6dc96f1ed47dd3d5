// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.Suggestions: the completions
// offered for the argument being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
