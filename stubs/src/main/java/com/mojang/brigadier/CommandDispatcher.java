// Stand-in for the command library (not served here): runs typed lines through the registered trees
// and lists the suggestions for a partial line. Arguments are single words.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<CommandNode<S>> roots = new ArrayList<>();

    /**
     * Each tree is appended as a separate root, so two trees with the same name stay apart;
     * Brigadier merges them into one node.
     */
    public void register(LiteralCommandNode<S> node) {
        roots.add(node);
    }

    /** Throws IllegalArgumentException when the line matches no command that the source may use. */
    public int execute(String line, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(line.trim().split(" +"), source, arguments);
        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + line);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** The last word of the line is the partial one; it is in the context when it parses. */
    public List<String> suggest(String line, S source) {
        String[] words = line.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> parent = words.length == 1 ? null : walk(Arrays.copyOf(words, words.length - 1), source, arguments);
        if (parent == null && words.length > 1) return List.of();
        String partial = words[words.length - 1];
        SuggestionsBuilder builder = new SuggestionsBuilder();
        for (CommandNode<S> child : parent == null ? roots : parent.children) {
            if (!child.requirement.test(source)) continue;
            if (child.type == null) {
                if (child.name.startsWith(partial)) builder.suggest(child.name);
            } else if (child.suggestions != null) {
                Map<String, Object> context = new HashMap<>(arguments);
                Object value = child.type.parse(partial);
                if (value != null) context.put(child.name, value);
                child.suggestions.getSuggestions(new CommandContext<>(source, context), builder).join();
            }
        }
        return builder.buildFuture().join().getList();
    }

    private CommandNode<S> walk(String[] words, S source, Map<String, Object> arguments) {
        List<CommandNode<S>> candidates = roots;
        CommandNode<S> node = null;
        for (String word : words) {
            node = null;
            for (CommandNode<S> child : candidates) {
                if (!child.requirement.test(source)) continue;
                // The first child that parses wins, in registration order; Brigadier prefers a
                // matching literal over argument children.
                Object value = child.type == null ? (child.name.equals(word) ? word : null) : child.type.parse(word);
                if (value == null) continue;
                if (child.type != null) arguments.put(child.name, value);
                node = child;
                break;
            }
            if (node == null) return null;
            candidates = node.children;
        }
        return node;
    }
}
