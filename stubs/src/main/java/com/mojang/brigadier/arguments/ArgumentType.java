// Stand-in for Mojang's brigadier library (not available here): a kind of command argument that can read its
// value from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Reads a value from {@code input} starting at {@code cursor[0]} and moves {@code cursor[0]} to just past
     * what was read.
     */
    T parse(String input, int[] cursor) throws CommandSyntaxException;
}
