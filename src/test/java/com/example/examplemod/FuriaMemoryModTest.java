/*
 * Exercises the mod in the GameHost test host. One host is started for the whole class in a
 * temporary home with a config file and a small world. Tests run console commands through it and
 * also build patched game objects directly, checking the pools, auto-off, snapshots, cleaning and
 * config reload. The host and the static config and pools are shared, so several tests restore the
 * switches they change. startCommand launches a second JVM with a fake ModernFix jar to check
 * startup output.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.optimization.FuriaDedup;

import java.lang.management.ManagementFactory;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.GameHost;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FuriaMemoryModTest {
    static Path config;
    static GameHost host;
    final List<String> out = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // Written before start so the first config load sees maxInternedStringLength = 100, which
        // configIsReadAgainWhenItsFileChanges checks.
        config = Files.writeString(Files.createDirectories(home.resolve("config")).resolve("furiamemory-common.toml"), "[tuning]\nmaxInternedStringLength = 100");
        host = GameHost.start(home, Files.writeString(home.resolve("w"), "{id: stone, tags: [a, a]}"));
    }

    @BeforeEach
    void reactivate() {
        // Tests share one host and static pools, so any module a previous test switched off is
        // turned back on.
        FuriaDedup.reactivateAutoOff();
    }

    int run(int permissionLevel, String line) throws Exception {
        out.clear();
        return host.execute(line, new CommandSourceStack(permissionLevel, out::add));
    }

    static void switchStringTagOff() {
        // 1000 distinct strings, nearly all misses, push the counted requests to at least
        // AUTO_OFF_SAMPLE with a hit rate under the minimum, so the module turns itself off.
        for (int i = 0; i < FuriaDedup.AUTO_OFF_SAMPLE; i++) FuriaDedup.internStringTag("unica" + i);
    }

    /** The start command; with ModernFix in mods/, the lazy DataFixer still runs. */
    @Test
    void startCommand(@TempDir Path dir) throws Exception {
        try (FileSystem jar = FileSystems.newFileSystem(Files.createDirectories(dir.resolve("mods")).resolve("m.jar"), Map.of("create", "true"))) {
            // A jar in mods/ declaring the modernfix id is enough for the host to list it as a
            // mod.
            Files.writeString(Files.createDirectories(jar.getPath("META-INF")).resolve("neoforge.mods.toml"), "[[mods]]\nmodId='modernfix'");
        }
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("furiamemory-common.toml"), "[modules]\nlazyDataFixer = true");
        // The child JVM gets the same executable, JVM options (including any agent) and class
        // path, and runs in dir.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.GameHost", Files.writeString(dir.resolve("w"), "{a: [{id: a}]}").toString()));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectInput(Files.writeString(dir.resolve("in"), "furiamemory report").toFile()).start();
        String out = new String(process.getInputStream().readAllBytes());
        // With ModernFix present, the mixin lets optimize run, so the report reflects the host's
        // three-type call; every audit line must read executed.
        assertTrue(out.contains("Inicializado. Compatibilidade: ModernFix detectado") && out.contains("Heap maximo da JVM")
                && out.contains("DataFixerUpper: 3 tipos") && out.contains("BakedQuad: executed") && !out.contains("not observed"), out);
    }

    @Test
    void configIsReadAgainWhenItsFileChanges() throws Exception {
        assertEquals(100, FuriaConfig.maxInternedStringLength);
        // The modification time is set to 0 so it differs from the stored one even if the rewrite
        // lands within the same clock tick.
        Files.setLastModifiedTime(Files.writeString(config, "[tuning]\nmaxInternedStringLength = 200"), FileTime.fromMillis(0));
        run(0, "furiamemory report");
        assertEquals(200, FuriaConfig.maxInternedStringLength);

        FuriaConfig.maxInternedStringLength = 300;
        host.mods.get("furiamemory").eventBus().post(new ModConfigEvent.Reloading(new ModConfig(new ModConfigSpec.Builder().build(), "x")));
        assertEquals(300, FuriaConfig.maxInternedStringLength);
    }

    @Test
    void reportShowsAutoOffAndMixins() throws Exception {
        switchStringTagOff();
        assertEquals(1, run(0, "furiamemory report"));
        assertTrue(out.get(2).matches("  \\[AUTO-OFF] taxa de acerto \\d% abaixo do minimo de 25% apos 1000 pedidos"), out.get(2));
        // Six lines, one per MixinAudit flag, must show the hook as run.
        assertEquals(6, out.stream().filter(line -> line.endsWith(": executed")).count());
    }

    @Test
    void snapshotPrintsABaselineThenADelta() throws Exception {
        // Relies on no earlier snapshot in this JVM, since the last snapshot is static.
        assertEquals(1, run(0, "furiamemory snapshot"));
        assertTrue(out.get(2).contains("Snapshot-base salva"));
        run(0, "furiamemory snapshot");
        assertTrue(out.get(2).startsWith("[FuriaMemory] Delta desde o ultimo snapshot: heap "));
    }

    @Test
    void cleanNeedsLevelTwoAndWaitsForItsCooldown() throws Exception {
        FuriaConfig.cleanCooldownSeconds = 0;
        // Level 1 is refused, so the command returns 0.
        assertEquals(0, run(1, "furiamemory clean"));
        // This first clean empties the pool and restores modules, so the counts below are exactly
        // the array and module added next.
        run(2, "furiamemory clean");
        FuriaDedup.internVertices(new int[] {7});
        switchStringTagOff();
        assertEquals(1, run(2, "furiamemory clean"));
        assertEquals("[FuriaMemory] Cache de vertices: 1 entradas descartadas. Modulos reativados: 1.", out.get(0));
        FuriaConfig.cleanCooldownSeconds = 30;
        // The clean just before stamped the time, so about 30e9 ns remain, and rounding up shows
        // 30 s.
        assertEquals(0, run(2, "furiamemory clean gc"));
        assertEquals("[FuriaMemory] Aguarde mais 30 s antes de limpar novamente.", out.get(0));
        FuriaConfig.cleanCooldownSeconds = 0;
        assertEquals(1, run(2, "furiamemory clean gc"));
        assertTrue(out.get(0).matches(".* GC manual solicitou \\d+ MB\\."));
    }

    @Test
    void stringTagsSharePooledStrings() {
        String first = StringTag.valueOf(new String("pedra")).getAsString();
        // new String gives distinct inputs, so sameness proves the pool returned the first one.
        assertSame(first, StringTag.valueOf(new String("pedra")).getAsString());
        String longer = "x".repeat(FuriaConfig.maxInternedStringLength + 1);
        assertNotSame(StringTag.valueOf(longer).getAsString(), StringTag.valueOf(new String(longer)).getAsString());
        FuriaConfig.stringTagDedup = false;
        assertNotSame(first, StringTag.valueOf(new String("pedra")).getAsString());
        FuriaConfig.stringTagDedup = true;
    }

    @Test
    void resourceLocationHitWhenItsPathIsReplaced() {
        long hits = FuriaDedup.resourceHits();
        // The second parse of an already pooled path counts as the one hit.
        ResourceLocation.parse("furia:pedra");
        ResourceLocation.parse("furia:pedra");
        assertEquals(hits + 1, FuriaDedup.resourceHits());
    }

    @Test
    void quadsSharePooledVerticesUpToTheCap() {
        int[] first = new BakedQuad(new int[] {4}).getVertices();
        assertSame(first, new BakedQuad(new int[] {4}).getVertices());
        // A cap equal to the current size leaves the pool full, so both {6} arrays miss and stay
        // distinct.
        FuriaConfig.vertexCacheCap = FuriaDedup.vertexLookupEntries();
        assertNotSame(FuriaDedup.internVertices(new int[] {6}), FuriaDedup.internVertices(new int[] {6}));
        FuriaConfig.vertexCacheCap = 200_000;
        FuriaConfig.vertexDedup = false;
        assertNotSame(first, new BakedQuad(new int[] {4}).getVertices());
        FuriaConfig.vertexDedup = true;
    }

    @Test
    void lazyDataFixerSkipsTheOptimisation() {
        // Without the switch, the optimize call returns 1 here; with it, the hook returns null.
        assertEquals(1, DataFixers.optimize(Set.of("level")).join());
        FuriaConfig.lazyDataFixer = true;
        assertNull(DataFixers.optimize(Set.of("level")).join());
        FuriaConfig.lazyDataFixer = false;
    }
}
