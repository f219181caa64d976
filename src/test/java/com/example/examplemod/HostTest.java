package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.GameHost;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostTest {
    @TempDir
    Path dir;

    /** The start command, with ModernFix in mods/ and the lazy DataFixer on. */
    @Test
    void startRunsTheModAndItsCommands() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + dir.resolve("mods/modernfix.jar").toUri()), Map.of("create", "true"))) {
            Files.createDirectories(jar.getPath("META-INF"));
            Files.writeString(jar.getPath("META-INF/neoforge.mods.toml"), "[[mods]]\nmodId = \"modernfix\"\n");
        }
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/furiamemory-common.toml"), "[modules]\nlazyDataFixer = true\n");
        Files.writeString(dir.resolve("world.snbt"), "{a: [{id: \"minecraft:stone\"}, {id: stone}], b: 'x'}");
        Files.writeString(dir.resolve("in.txt"), "furiamemory report\n");
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.GameHost", "world.snbt"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectInput(dir.resolve("in.txt").toFile()).start();
        String out = new String(process.getInputStream().readAllBytes());
        for (String line : List.of("[FuriaMemory] Inicializado. Compatibilidade: ModernFix detectado", "[FuriaMemory] Heap maximo da JVM: ",
                "DataFixerUpper: 5 tipos otimizados", "=== Furia Memory - Report ===", "  BakedQuad: executed", "  DataFixer: executed")) {
            assertTrue(out.contains(line), out);
        }
        assertTrue(!out.contains("not observed yet") && !out.contains("Exception"), out);
    }

    @Test
    void configIsLoadedFromItsFileAndReloadedWhenItChanges() throws Exception {
        Path file = dir.resolve("config/furiamemory-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[tuning]\ncleanCooldownSeconds = 3\nvertexCacheCap = 10\n");
        GameHost host = GameHost.start(dir, null);
        assertEquals(3, FuriaConfig.cleanCooldownSeconds);
        assertEquals(200_000, FuriaConfig.vertexCacheCap); // out of its range
        Files.writeString(file, "[tuning]\ncleanCooldownSeconds = 5\n");
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        host.execute("furiamemory report", new CommandSourceStack(4, line -> { }));
        assertEquals(5, FuriaConfig.cleanCooldownSeconds);

        FuriaConfig.cleanCooldownSeconds = 7;
        ModConfigSpec.Builder other = new ModConfigSpec.Builder();
        other.define("cleanCooldownSeconds", true);
        host.mods.get(FuriaMemoryMod.MODID).eventBus().post(new ModConfigEvent.Reloading(new ModConfig(other.build(), "other.toml")));
        assertEquals(7, FuriaConfig.cleanCooldownSeconds);
    }
}
