// Stand-in for Mojang's brigadier library (not available here): a text argument; only the greedy kind, which
// takes all the rest of the input, spaces included.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private static final StringArgumentType GREEDY = new StringArgumentType();

    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return GREEDY;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String input, int[] cursor) {
        String value = input.substring(cursor[0]);
        cursor[0] = input.length();
        return value;
    }
}
