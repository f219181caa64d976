// Stand-in (stubs/) for FML's ModConfig: a registered spec and the file it is read from.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(ModConfigSpec getSpec, String fileName) {
    public enum Type { COMMON }
}
