/*
 * Mod entry point: the constructor registers the common config file and a common-setup listener,
 * which only logs compatibility details and the JVM's maximum heap.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.ModCompat;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(FuriaMemoryMod.MODID)
public final class FuriaMemoryMod {

    public static final String MODID = "furiamemory";
    private static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * NeoForge supplies the mod event bus and container. Registering the spec here is what leads
     * to the Loading event that FuriaConfig.sync reacts to.
     */
    public FuriaMemoryMod(IEventBus modEventBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, FuriaConfig.SPEC, "furiamemory-common.toml");
        modEventBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[FuriaMemory] Inicializado. Compatibilidade: {}", ModCompat.describe());
        LOGGER.info("[FuriaMemory] Heap maximo da JVM: {} MB", MemoryManager.maxHeapMB());
    }
}
