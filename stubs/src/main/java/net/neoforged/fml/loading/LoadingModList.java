// Stand-in (stubs/) for FML's LoadingModList: the mod files by mod id, known before any mod is built.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Map;

public record LoadingModList(Map<String, Path> modFiles) {
    private static LoadingModList instance;

    public static LoadingModList get() { return instance; }

    public static void set(LoadingModList list) { instance = list; }

    public Path getModFileById(String modId) { return modFiles.get(modId); }
}
