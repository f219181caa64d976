/*
 * Declares the mod's common config spec, with on/off switches under "modules" and bounded integers
 * under "tuning", and copies each value into public volatile static fields that other code reads
 * directly. The static initializer builds SPEC once, when the class is first loaded. Both the
 * Loading and the Reloading handler call sync, which copies values only when the event concerns
 * this SPEC. Until the first Loading event, the mirror fields keep their initializer defaults,
 * which equal the spec defaults.
 */
package com.example.examplemod;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Subscribed on the mod bus, because ModConfigEvent is posted there rather than on the game bus.
 */
@EventBusSubscriber(modid = FuriaMemoryMod.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class FuriaConfig {

    /**
     * Assigned once, at the end of the static block; FuriaMemoryMod registers it as the COMMON
     * config.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Spec handles read only inside sync; other code reads the plain mirror fields below.
     */
    private static final ModConfigSpec.BooleanValue CFG_STRING_TAG;
    private static final ModConfigSpec.BooleanValue CFG_RESOURCE_LOCATION;
    private static final ModConfigSpec.BooleanValue CFG_COMPOUND_TAG;
    private static final ModConfigSpec.BooleanValue CFG_LIST_TAG;
    private static final ModConfigSpec.BooleanValue CFG_VERTEX;
    private static final ModConfigSpec.BooleanValue CFG_LAZY_DFU;

    private static final ModConfigSpec.IntValue CFG_MIN_HIT_RATE;
    private static final ModConfigSpec.IntValue CFG_VERTEX_CACHE_CAP;
    private static final ModConfigSpec.IntValue CFG_MAX_STRING_LEN;
    private static final ModConfigSpec.IntValue CFG_CLEAN_COOLDOWN;

    /**
     * Volatile because sync writes these from the config event thread while other threads read
     * them without locking; volatile makes each new value visible to them.
     */
    public static volatile boolean stringTagDedup = true;
    public static volatile boolean resourceLocationDedup = true;
    public static volatile boolean compoundTagCompact = true;
    public static volatile boolean listTagTrim = true;
    public static volatile boolean vertexDedup = true;
    public static volatile boolean lazyDataFixer = false;

    /**
     * These literals repeat the defaults passed to defineInRange and lie inside those ranges, so
     * reads before loading agree with a fresh config file.
     */
    public static volatile int minHitRatePercent = 25;
    public static volatile int vertexCacheCap = 200_000;
    public static volatile int maxInternedStringLength = 256;
    public static volatile int cleanCooldownSeconds = 30;

    private FuriaConfig() {
    }

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push/pop nest the keys in a TOML table, so this one is stored as modules.stringTagDedup
        // and the tuning values as tuning.*.
        builder.comment("Modulos de reducao de memoria.").push("modules");
        CFG_STRING_TAG = builder
                .comment("Deduplica StringTag do NBT.")
                .define("stringTagDedup", true);
        CFG_RESOURCE_LOCATION = builder
                .comment("Deduplica namespace/path de ResourceLocation.")
                .define("resourceLocationDedup", true);
        CFG_COMPOUND_TAG = builder
                .comment("Compacta o HashMap interno de CompoundTag.")
                .define("compoundTagCompact", true);
        CFG_LIST_TAG = builder
                .comment("Faz trimToSize no ArrayList interno de ListTag.")
                .define("listTagTrim", true);
        // The TOML key is bakedQuadVertexDedup, while the mirrored field is named vertexDedup.
        CFG_VERTEX = builder
                .comment("Cliente: deduplica vertices de BakedQuad durante o baking.")
                .define("bakedQuadVertexDedup", true);
        CFG_LAZY_DFU = builder
                .comment("EXPERIMENTAL: adia a otimizacao do DataFixerUpper.")
                .define("lazyDataFixer", false);
        builder.pop();

        builder.comment("Ajuste fino.").push("tuning");
        // The spec only accepts values from 0 to 99, so minHitRatePercent never reaches 100.
        CFG_MIN_HIT_RATE = builder
                .comment("Taxa minima de acerto para manter um pool ativo.")
                .defineInRange("minHitRatePercent", 25, 0, 99);
        CFG_VERTEX_CACHE_CAP = builder
                .comment("Maximo de entradas do cache de vertices.")
                .defineInRange("vertexCacheCap", 200_000, 1_000, 5_000_000);
        CFG_MAX_STRING_LEN = builder
                .comment("Strings maiores que isto nao entram no pool.")
                .defineInRange("maxInternedStringLength", 256, 16, 8_192);
        CFG_CLEAN_COOLDOWN = builder
                .comment("Cooldown, em segundos, do comando clean.")
                .defineInRange("cleanCooldownSeconds", 30, 0, 3_600);
        builder.pop();

        // Built only after both pop calls, so the builder is back at the root level.
        SPEC = builder.build();
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        sync(event);
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        sync(event);
    }

    private static void sync(ModConfigEvent event) {
        // The mod's config events also fire for configs built from other specs; comparing identity
        // with SPEC skips them.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        // Each field is assigned separately, so during a reload another thread can briefly read
        // some new values alongside some old ones.
        stringTagDedup = CFG_STRING_TAG.get();
        resourceLocationDedup = CFG_RESOURCE_LOCATION.get();
        compoundTagCompact = CFG_COMPOUND_TAG.get();
        listTagTrim = CFG_LIST_TAG.get();
        vertexDedup = CFG_VERTEX.get();
        lazyDataFixer = CFG_LAZY_DFU.get();

        minHitRatePercent = CFG_MIN_HIT_RATE.get();
        vertexCacheCap = CFG_VERTEX_CACHE_CAP.get();
        maxInternedStringLength = CFG_MAX_STRING_LEN.get();
        cleanCooldownSeconds = CFG_CLEAN_COOLDOWN.get();
    }
}
