// Stand-in (stubs/) for FML's ModContainer: one mod, its event bus and the configs it registers.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public record ModContainer(IEventBus eventBus, List<ModConfig> configs) {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) { configs.add(new ModConfig(spec, fileName)); }
}
