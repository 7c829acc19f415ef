// Stand-in for Mojang's brigadier library (not available here): holds the registered command trees and parses
// and runs command input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Registers a top-level command; registering the same literal again replaces the earlier one. */
    public synchronized void register(LiteralArgumentBuilder<S> command) {
        // This replaces the earlier tree, whereas brigadier merges a second registration of the
        // same literal into the first.
        roots.put(command.getLiteral(), command);
    }

    /**
     * Parses {@code input} (an optional leading "/" is skipped), runs the matched command with {@code source}
     * and returns its result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> top;
        synchronized (this) {
            top = new ArrayList<>(roots.values());
        }
        // The leading slash is skipped here; brigadier's own dispatcher does not strip it.
        int start = input.startsWith("/") ? 1 : 0;
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(top, null, true, input, start, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Finds the command for the rest of the input from {@code pos}, given the children and command of the node
     * reached so far. Literal children that match the next word are tried first, then argument children; the
     * first one that leads to a complete command wins. Parsed argument values are put into {@code arguments}.
     */
    private Command<S> parse(List<ArgumentBuilder<S, ?>> children, Command<S> here, boolean root, String input,
                             int pos, Map<String, Object> arguments) throws CommandSyntaxException {
        while (pos < input.length() && input.charAt(pos) == ' ') {
            pos++;
        }
        if (pos >= input.length()) {
            if (here == null) {
                throw error("Unknown or incomplete command", input, input.length());
            }
            return here;
        }
        int end = input.indexOf(' ', pos);
        if (end < 0) {
            end = input.length();
        }
        String word = input.substring(pos, end);
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                try {
                    return parse(child.getChildren(), child.getCommand(), false, input, end, arguments);
                } catch (CommandSyntaxException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                int[] cursor = {pos};
                try {
                    Object value = argument.getType().parse(input, cursor);
                    if (cursor[0] < input.length() && input.charAt(cursor[0]) != ' ') {
                        throw error("Expected whitespace to end one argument, but found trailing data",
                                input, cursor[0]);
                    }
                    arguments.put(argument.getName(), value);
                    try {
                        return parse(child.getChildren(), child.getCommand(), false, input, cursor[0],
                                arguments);
                    } catch (CommandSyntaxException e) {
                        arguments.remove(argument.getName());
                        throw e;
                    }
                } catch (CommandSyntaxException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw error(root ? "Unknown or incomplete command" : "Incorrect argument for command", input, end);
    }

    private static CommandSyntaxException error(String message, String input, int cursor) {
        return new CommandSyntaxException(message + ": " + input.substring(0, cursor) + "<--[HERE]");
    }
}
