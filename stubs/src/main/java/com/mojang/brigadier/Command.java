// Stand-in for Mojang's brigadier library (not available here): the action run when a parsed command is executed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the returned number is handed back by {@link CommandDispatcher#execute}. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
