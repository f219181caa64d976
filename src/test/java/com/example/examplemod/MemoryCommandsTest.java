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

/** The commands through the host's dispatcher, and the pools through the mixins as the agent applies them. */
class MemoryCommandsTest {
    private static GameHost host;
    private final List<String> out = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = GameHost.start(dir, Files.writeString(dir.resolve("world.snbt"), "{item: {id: \"minecraft:stone\", tags: [a, a]}}"));
    }

    @BeforeEach
    void reactivate() {
        FuriaDedup.reactivateAutoOff();
    }

    private int run(int permissionLevel, String line) throws Exception {
        out.clear();
        return host.execute(line, new CommandSourceStack(permissionLevel, out::add));
    }

    private static void switchStringTagModuleOff() {
        for (int i = 0; i < FuriaDedup.AUTO_OFF_SAMPLE; i++) FuriaDedup.internStringTag("unica-" + i);
    }

    @Test
    void reportShowsAnAutoOffModuleWithItsReasonAndTheMixinsRun() throws Exception {
        switchStringTagModuleOff();
        String unpooled = new String("unica-1");
        assertSame(unpooled, FuriaDedup.internStringTag(unpooled));
        assertEquals(1, run(0, "furiamemory report"));
        assertTrue(out.get(2).matches("  \\[AUTO-OFF] taxa de acerto \\d% abaixo do minimo de 25% apos 1000 pedidos"), out.get(2));
        assertEquals(List.of("  StringTag: executed", "  ResourceLocation: executed", "  CompoundTag: executed", "  ListTag: executed",
                "  BakedQuad: executed", "  DataFixer: executed", "[Compatibility]"), out.subList(10, 17));
    }

    @Test
    void snapshotSavesABaselineThenPrintsTheDelta() throws Exception {
        assertEquals(1, run(0, "furiamemory snapshot"));
        assertTrue(out.get(2).contains("Snapshot-base salva"), out.toString());
        run(0, "furiamemory snapshot");
        assertTrue(out.get(2).startsWith("[FuriaMemory] Delta desde o ultimo snapshot: heap "), out.toString());
    }

    @Test
    void cleanNeedsLevelTwoAndReleasesVerticesAndModulesOncePerCooldown() throws Exception {
        FuriaConfig.cleanCooldownSeconds = 0;
        assertEquals(0, run(1, "furiamemory clean"));
        assertTrue(out.isEmpty());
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
        assertTrue(out.get(0).matches(".* GC manual solicitou \\d+ MB\\."), out.get(0));
    }

    @Test
    void equalStringTagsShareTheFirstStringUpToTheLengthLimitWhileSwitchedOn() {
        StringTag first = StringTag.valueOf(new String("pedra"));
        assertSame(first.getAsString(), StringTag.valueOf(new String("pedra")).getAsString());
        String longer = "x".repeat(FuriaConfig.maxInternedStringLength + 1);
        assertNotSame(StringTag.valueOf(longer).getAsString(), StringTag.valueOf(new String(longer)).getAsString());
        FuriaConfig.stringTagDedup = false;
        assertNotSame(first.getAsString(), StringTag.valueOf(new String("pedra")).getAsString());
        FuriaConfig.stringTagDedup = true;
    }

    @Test
    void aResourceLocationIsDeduplicatedWhenItsPathIsReplaced() {
        long requests = FuriaDedup.resourceRequests();
        long hits = FuriaDedup.resourceHits();
        ResourceLocation.parse("furia:pedra");
        ResourceLocation.parse("furia:pedra");
        assertEquals(List.of(requests + 2, hits + 1), List.of(FuriaDedup.resourceRequests(), FuriaDedup.resourceHits()));
    }

    @Test
    void equalQuadsShareTheFirstArrayWhileTheCacheHasRoomAndTheModuleIsOn() {
        BakedQuad first = new BakedQuad(new int[] {4, 5});
        assertSame(first.getVertices(), new BakedQuad(new int[] {4, 5}).getVertices());
        FuriaConfig.vertexCacheCap = FuriaDedup.vertexLookupEntries();
        int[] uncached = {6};
        assertNotSame(FuriaDedup.internVertices(uncached), FuriaDedup.internVertices(new int[] {6}));
        FuriaConfig.vertexCacheCap = 200_000;
        FuriaConfig.vertexDedup = false;
        assertNotSame(first.getVertices(), new BakedQuad(new int[] {4, 5}).getVertices());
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
