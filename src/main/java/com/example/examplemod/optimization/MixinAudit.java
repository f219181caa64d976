/*
 * Records whether each audited mixin hook has run at least once. The hooks shown call their mark
 * method before testing their config switch, and the report reads the matching Applied getter.
 * Nothing resets a flag.
 */
package com.example.examplemod.optimization;

/**
 * Uma flag por mixin, ligada para sempre na primeira vez que ele roda; o report le com {@code xApplied()}.
 */
public final class MixinAudit {

    /**
     * Volatile so a mark made on another thread is seen by the reader; every write stores true, so
     * racing marks cannot undo each other.
     */
    private static volatile boolean stringTag;
    private static volatile boolean resourceLocation;
    private static volatile boolean compoundTag;
    private static volatile boolean listTag;
    private static volatile boolean bakedQuad;
    private static volatile boolean dataFixer;

    private MixinAudit() {
    }

    public static void markStringTag() { stringTag = true; }
    public static void markResourceLocation() { resourceLocation = true; }
    public static void markCompoundTag() { compoundTag = true; }
    public static void markListTag() { listTag = true; }
    public static void markBakedQuad() { bakedQuad = true; }
    public static void markDataFixer() { dataFixer = true; }

    public static boolean stringTagApplied() { return stringTag; }
    public static boolean resourceLocationApplied() { return resourceLocation; }
    public static boolean compoundTagApplied() { return compoundTag; }
    public static boolean listTagApplied() { return listTag; }
    public static boolean bakedQuadApplied() { return bakedQuad; }
    public static boolean dataFixerApplied() { return dataFixer; }
}
