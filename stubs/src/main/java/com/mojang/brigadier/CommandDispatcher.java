// Stand-in (stubs/) for Brigadier's CommandDispatcher: runs a typed line through the registered literals.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    public int execute(String line, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : line.trim().split("\\s+")) {
            node = node == null ? null : node.children.stream()
                    .filter(child -> child.literal.equals(word) && child.requirement.test(source)).findFirst().orElse(null);
        }
        // Unknown or incomplete input prints a line and returns 0; Brigadier throws
        // CommandSyntaxException instead.
        if (node == null || node.command == null) {
            System.out.println("Unknown or incomplete command: " + line);
            return 0;
        }
        return node.command.run(new CommandContext<>(source));
    }
}
