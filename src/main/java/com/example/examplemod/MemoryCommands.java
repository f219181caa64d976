/*
 * Registers the /furiamemory command tree on the game bus, with the subcommands clean, clean gc,
 * snapshot and report. Clean delegates to MemoryManager and reports either the cooldown remaining
 * or the vertex entries released and modules reactivated. The gc variant also reports freed
 * megabytes. Snapshot prints current heap and vertex-cache figures, plus a delta against the
 * snapshot MemoryManager kept from the previous call. Report hands the source to
 * FuriaMemoryReportCommand.
 */
package com.example.examplemod;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * No bus argument means the default game bus, where RegisterCommandsEvent is posted.
 */
@EventBusSubscriber(modid = FuriaMemoryMod.MODID)
public final class MemoryCommands {

    private MemoryCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Only the clean branch carries a permission requirement; snapshot and report have no
        // requires call of their own.
        dispatcher.register(Commands.literal("furiamemory")
                .then(Commands.literal("clean")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> executeClean(ctx.getSource(), false))
                        .then(Commands.literal("gc")
                                .executes(ctx -> executeClean(ctx.getSource(), true))))
                .then(Commands.literal("snapshot")
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            // MemoryManager supplies both the new snapshot and the one from the
                            // previous call; previous is null when there was no earlier snapshot.
                            MemoryManager.SnapshotResult result = MemoryManager.takeSnapshot();
                            MemoryManager.Snapshot current = result.current();

                            source.sendSuccess(
                                    () -> Component.literal(
                                            "[FuriaMemory] Heap: "
                                                    + current.usedHeapMB() + " MB usados / "
                                                    + current.committedHeapMB() + " MB comprometidos."
                                    ),
                                    false
                            );
                            source.sendSuccess(
                                    () -> Component.literal(
                                            "[FuriaMemory] Vertices: "
                                                    + current.vertexHits() + "/"
                                                    + current.vertexRequests()
                                                    + " deduplicados; cache atual "
                                                    + current.vertexLookupEntries()
                                                    + ", pico "
                                                    + current.vertexCachePeakEntries()
                                                    + "."
                                    ),
                                    false
                            );

                            MemoryManager.Snapshot previous = result.previous();
                            // With no earlier snapshot, this call only establishes the baseline
                            // and no delta is printed.
                            if (previous == null) {
                                source.sendSuccess(
                                        () -> Component.literal(
                                                "[FuriaMemory] Snapshot-base salva. Rode novamente apos F3+T ou trocar de mundo."
                                        ),
                                        false
                                );
                            } else {
                                source.sendSuccess(
                                        () -> Component.literal(
                                                "[FuriaMemory] Delta desde o ultimo snapshot: heap "
                                                        + signed(current.usedHeapMB() - previous.usedHeapMB())
                                                        + " MB; vertices "
                                                        + signed(current.vertexHits() - previous.vertexHits())
                                                        + " hits."
                                        ),
                                        false
                                );
                            }

                            // Brigadier treats the returned int as the command result; 1 signals
                            // one success.
                            return 1;
                        }))
                .then(Commands.literal("report")
                        .executes(ctx -> {
                            FuriaMemoryReportCommand.printReport(ctx.getSource());
                            return 1;
                        }))
        );
    }

    /**
     * The requestGc flag picks the MemoryManager call and adds the freed-MB sentence to the reply.
     */
    private static int executeClean(CommandSourceStack source, boolean requestGc) {
        MemoryManager.CleanResult result = requestGc
                ? MemoryManager.forceCleanAndCollect()
                : MemoryManager.forceClean();

        // When the cooldown blocks the clean, the reply is sent as a failure and 0 is returned, so
        // nothing is reported as released.
        if (result.skippedByCooldown()) {
            source.sendFailure(
                    Component.literal(
                            "[FuriaMemory] Aguarde mais "
                                    + result.cooldownRemainingSeconds()
                                    + " s antes de limpar novamente."
                    )
            );
            return 0;
        }

        String message = "[FuriaMemory] Cache de vertices: "
                + result.releasedVertexEntries()
                + " entradas descartadas. Modulos reativados: "
                + result.reactivatedModules()
                + ".";

        // Only the gc variant includes freedMB in the reply.
        if (requestGc) {
            message += " GC manual solicitou " + result.freedMB() + " MB.";
        }

        // The lambda needs an effectively final copy.
        String response = message;
        source.sendSuccess(() -> Component.literal(response), false);
        return 1;
    }

    private static String signed(long value) {
        // A "+" is added only for positive values: negative numbers already carry "-", and zero
        // prints as "0".
        return value > 0 ? "+" + value : String.valueOf(value);
    }
}
