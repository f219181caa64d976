package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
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

    private Path write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.writeString(dir.resolve(name), text);
    }

    /** The start command, with ModernFix in mods/: the lazy DataFixer stays out of its way. */
    @Test
    void start() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        try (FileSystem jar = FileSystems.newFileSystem(dir.resolve("mods/modernfix.jar"), Map.of("create", "true"))) {
            Files.writeString(Files.createDirectories(jar.getPath("META-INF")).resolve("neoforge.mods.toml"), "[[mods]]\nmodId='modernfix'");
        }
        write("config/furiamemory-common.toml", "[modules]\nlazyDataFixer = true");
        write("world.snbt", "{a: [{id: stone}]}");
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.GameHost", "world.snbt"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write("furiamemory report\n".getBytes());
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(out.contains("Inicializado. Compatibilidade: ModernFix detectado") && out.contains("Heap maximo da JVM")
                && out.contains("DataFixerUpper: 5 tipos") && out.contains("BakedQuad: executed") && !out.contains("not observed"), out);
    }

    @Test
    void configIsReadAtStartAndAgainWhenItsFileChanges() throws Exception {
        Path file = write("config/furiamemory-common.toml", "[tuning]\ncleanCooldownSeconds = 3");
        GameHost host = GameHost.start(dir, null);
        assertEquals(3, FuriaConfig.cleanCooldownSeconds);
        write("config/furiamemory-common.toml", "[tuning]\ncleanCooldownSeconds = 5");
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        host.execute("furiamemory report", new CommandSourceStack(0, line -> { }));
        assertEquals(5, FuriaConfig.cleanCooldownSeconds);

        FuriaConfig.cleanCooldownSeconds = 7;
        ModConfigSpec.Builder other = new ModConfigSpec.Builder();
        other.define("x", true);
        host.mods.get(FuriaMemoryMod.MODID).eventBus().post(new ModConfigEvent.Reloading(new ModConfig(other.build(), "x.toml")));
        assertEquals(7, FuriaConfig.cleanCooldownSeconds);
    }
}
