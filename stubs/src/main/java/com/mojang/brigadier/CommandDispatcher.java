// Stand-in for Mojang's brigadier com.mojang.brigadier.CommandDispatcher: holds the registered
// command tree, parses a command line against it (words separated by single spaces, literals
// a matching literal chosen over arguments, backtracking on a failed branch) and runs the command of the node where
// the line ends.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> found = match(root, reader, source, arguments, error);
        if (found == null) {
            if (error[0] != null) throw error[0];
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return found.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                 CommandSyntaxException[] error) {
        if (!reader.canRead()) return node.getCommand() != null ? node : null;
        int start = reader.getCursor();
        int wordEnd = reader.getString().indexOf(' ', start);
        String word = reader.getString().substring(start, wordEnd < 0 ? reader.getString().length() : wordEnd);
        List<CommandNode<S>> candidates = new ArrayList<>();
        if (node.getChild(word) instanceof LiteralCommandNode<S> literal) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) candidates.add(child);
        }
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    }
                    reader.skip();
                    if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Incomplete command, trailing space");
                }
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) error[0] = e;
                reader.setCursor(start);
                continue;
            }
            // Takes the first branch that ends on a node with a command; real Brigadier parses
            // every candidate branch, ranks the results to prefer ones that read the whole input
            // without errors, then runs the winner's command or fails if it has none.
            CommandNode<S> found = match(child, reader, source, childArguments, error);
            if (found != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return found;
            }
            reader.setCursor(start);
        }
        return null;
    }
}
