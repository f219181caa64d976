// Stand-in (stubs/) for FML's ModList: the mods loaded; null until the loader has built them.
package net.neoforged.fml;

import java.util.Set;

public record ModList(Set<String> modIds) {
    private static ModList instance;

    public static ModList get() { return instance; }

    public static void set(ModList list) { instance = list; }

    public boolean isLoaded(String modId) { return modIds.contains(modId); }
}
