/*
 * Writes a multi-line chat report to a command source. It covers three dedup modules (active
 * state, request and hit counters from FuriaDedup), whether each mixin has been seen running
 * according to MixinAudit, and the ModCompat summary. Every line goes out as its own success
 * message, built by small styling helpers. Counters and percentages appear only for modules that
 * are active.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;
import com.example.examplemod.optimization.ModCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class FuriaMemoryReportCommand {

    private FuriaMemoryReportCommand() {
    }

    /**
     * Sections come out in a fixed order. Each call to send produces a separate chat line.
     */
    public static void printReport(CommandSourceStack src) {
        send(src, header("Furia Memory - Report"));

        send(src, section("StringTag Module (NBT)"));
        printModule(
                src,
                FuriaDedup.isStringTagActive(),
                FuriaDedup.stringTagRequests(),
                FuriaDedup.stringTagHits(),
                FuriaDedup.stringTagDisableReason()
        );

        send(src, section("ResourceLocation Module"));
        printModule(
                src,
                FuriaDedup.isResourceActive(),
                FuriaDedup.resourceRequests(),
                FuriaDedup.resourceHits(),
                FuriaDedup.resourceDisableReason()
        );

        send(src, section("Model Geometry Module (client-side)"));
        printModule(
                src,
                FuriaDedup.isVertexActive(),
                FuriaDedup.vertexRequests(),
                FuriaDedup.vertexHits(),
                FuriaDedup.vertexDisableReason()
        );

        send(src, section("Mixin activity (observed at runtime)"));
        printMixin(src, "StringTag", MixinAudit.stringTagApplied());
        printMixin(src, "ResourceLocation", MixinAudit.resourceLocationApplied());
        printMixin(src, "CompoundTag", MixinAudit.compoundTagApplied());
        printMixin(src, "ListTag", MixinAudit.listTagApplied());
        printMixin(src, "BakedQuad", MixinAudit.bakedQuadApplied());
        printMixin(src, "DataFixer", MixinAudit.dataFixerApplied());

        send(src, section("Compatibility"));
        send(
                src,
                Component.literal("  " + ModCompat.describe())
                        .withStyle(ChatFormatting.DARK_GRAY)
        );
    }

    /**
     * An inactive module prints only its disable reason. For an active one with reqs 200 and hits
     * 50, this prints "Processed: 200" and "Deduplicated: 50 (25.0%)".
     */
    private static void printModule(CommandSourceStack src, boolean active, long reqs, long hits, String disableReason) {
        if (!active) {
            send(src, autoOff(disableReason));
            return;
        }

        send(src, kv("Processed", String.valueOf(reqs)));
        send(src, kv("Deduplicated", hits + " (" + percent(hits, reqs) + ")"));
    }

    private static void send(CommandSourceStack src, Component text) {
        // The false argument means the message is not broadcast to other operators, only sent to
        // this source.
        src.sendSuccess(() -> text, false);
    }

    private static void printMixin(CommandSourceStack src, String name, boolean observed) {
        // Shows only the boolean MixinAudit reports; false is worded as not seen yet.
        String state = observed ? "executed" : "not observed yet";
        ChatFormatting color = observed ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
        send(src, Component.literal("  " + name + ": " + state).withStyle(color));
    }

    private static MutableComponent header(String title) {
        return Component.literal("=== " + title + " ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private static MutableComponent section(String name) {
        return Component.literal("[" + name + "]").withStyle(ChatFormatting.AQUA);
    }

    private static MutableComponent kv(String key, String value) {
        return Component.literal("  " + key + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static MutableComponent autoOff(String reason) {
        // A null reason falls back to the word "disabled".
        return Component.literal("  [AUTO-OFF] " + (reason != null ? reason : "disabled"))
                .withStyle(ChatFormatting.YELLOW);
    }

    private static String percent(long part, long whole) {
        // With whole equal to 0, 0 * 100.0 / 0 would be NaN and a positive part would give
        // Infinity, so zero or negative totals print "0%".
        if (whole <= 0) {
            return "0%";
        }

        // One decimal place, for example part 1 of whole 3 gives "33.3%". String.format uses the
        // default locale, so the decimal separator may be a comma.
        return String.format("%.1f%%", (part * 100.0) / whole);
    }
}
