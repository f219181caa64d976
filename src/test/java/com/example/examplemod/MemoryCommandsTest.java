package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.optimization.FuriaDedup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.GameHost;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands through the host's dispatcher, and the pools through the mixins that the agent applied. */
class MemoryCommandsTest {
    static GameHost host;
    final List<String> out = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = GameHost.start(dir, Files.writeString(dir.resolve("w.snbt"), "{id: stone, tags: [a, a]}"));
    }

    @BeforeEach
    void reactivate() {
        FuriaDedup.reactivateAutoOff();
    }

    int run(int permissionLevel, String line) throws Exception {
        out.clear();
        return host.execute(line, new CommandSourceStack(permissionLevel, out::add));
    }

    static void switchStringTagModuleOff() {
        for (int i = 0; i < FuriaDedup.AUTO_OFF_SAMPLE; i++) FuriaDedup.internStringTag("unica" + i);
    }

    @Test
    void reportShowsAnAutoOffModuleWithItsReasonAndEachMixinRun() throws Exception {
        switchStringTagModuleOff();
        String unpooled = new String("unica1");
        assertSame(unpooled, FuriaDedup.internStringTag(unpooled));
        assertEquals(1, run(0, "furiamemory report"));
        assertTrue(out.get(2).matches("  \\[AUTO-OFF] taxa de acerto \\d% abaixo do minimo de 25% apos 1000 pedidos"), out.get(2));
        assertEquals(6, out.stream().filter(line -> line.endsWith(": executed")).count());
    }

    @Test
    void snapshotSavesABaselineThenPrintsTheDelta() throws Exception {
        assertEquals(1, run(0, "furiamemory snapshot"));
        assertTrue(out.get(2).contains("Snapshot-base salva"));
        run(0, "furiamemory snapshot");
        assertTrue(out.get(2).startsWith("[FuriaMemory] Delta desde o ultimo snapshot: heap "));
    }

    @Test
    void cleanNeedsLevelTwoAndRunsOncePerCooldown() throws Exception {
        FuriaConfig.cleanCooldownSeconds = 0;
        assertEquals(0, run(1, "furiamemory clean"));
        run(2, "furiamemory clean");
        FuriaDedup.internVertices(new int[] {7});
        switchStringTagModuleOff();
        assertEquals(1, run(2, "furiamemory clean"));
        assertEquals("[FuriaMemory] Cache de vertices: 1 entradas descartadas. Modulos reativados: 1.", out.get(0));
        FuriaConfig.cleanCooldownSeconds = 30;
        assertEquals(0, run(2, "furiamemory clean gc"));
        assertEquals("[FuriaMemory] Aguarde mais 30 s antes de limpar novamente.", out.get(0));
        FuriaConfig.cleanCooldownSeconds = 0;
        assertEquals(1, run(2, "furiamemory clean gc"));
        assertTrue(out.get(0).matches(".* GC manual solicitou \\d+ MB\\."));
    }

    @Test
    void equalStringTagsShareOneStringUpToTheLengthLimit() {
        String first = StringTag.valueOf(new String("pedra")).getAsString();
        assertSame(first, StringTag.valueOf(new String("pedra")).getAsString());
        String longer = "x".repeat(257);
        assertNotSame(StringTag.valueOf(longer).getAsString(), StringTag.valueOf(new String(longer)).getAsString());
        FuriaConfig.stringTagDedup = false;
        assertNotSame(first, StringTag.valueOf(new String("pedra")).getAsString());
        FuriaConfig.stringTagDedup = true;
    }

    @Test
    void aResourceLocationIsDeduplicatedWhenItsPathIsReplaced() {
        long hits = FuriaDedup.resourceHits();
        ResourceLocation.parse("furia:pedra");
        ResourceLocation.parse("furia:pedra");
        assertEquals(hits + 1, FuriaDedup.resourceHits());
    }

    @Test
    void equalQuadsShareOneArrayWhileTheCacheHasRoom() {
        int[] first = new BakedQuad(new int[] {4}).getVertices();
        assertSame(first, new BakedQuad(new int[] {4}).getVertices());
        FuriaConfig.vertexCacheCap = FuriaDedup.vertexLookupEntries();
        assertNotSame(FuriaDedup.internVertices(new int[] {6}), FuriaDedup.internVertices(new int[] {6}));
        FuriaConfig.vertexCacheCap = 200_000;
        FuriaConfig.vertexDedup = false;
        assertNotSame(first, new BakedQuad(new int[] {4}).getVertices());
        FuriaConfig.vertexDedup = true;
    }

    @Test
    void lazyDataFixerSkipsTheOptimisationWithoutModernFix() {
        assertEquals(1, DataFixers.optimize(Set.of("level")).join());
        FuriaConfig.lazyDataFixer = true;
        assertNull(DataFixers.optimize(Set.of("level")).join());
        FuriaConfig.lazyDataFixer = false;
    }
}
