package com.example.examplemod;

import com.example.examplemod.optimization.FuriaDedup;

/**
 * Limpeza manual e snapshots de memoria para os comandos {@code /furiamemory clean} e
 * {@code snapshot}.
 */
public final class MemoryManager {

    private static final long MB = 1024L * 1024L;

    /** Instante (System.nanoTime) da ultima limpeza que rodou; null antes da primeira. */
    private static Long lastCleanNanos;
    private static Snapshot lastSnapshot;

    public record CleanResult(boolean skippedByCooldown, long cooldownRemainingSeconds,
                              int releasedVertexEntries, int reactivatedModules, long freedMB) {
    }

    public record Snapshot(long usedHeapMB, long committedHeapMB, long vertexHits, long vertexRequests,
                           int vertexLookupEntries, int vertexCachePeakEntries) {
    }

    public record SnapshotResult(Snapshot current, Snapshot previous) {
    }

    private MemoryManager() {
    }

    public static long maxHeapMB() {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public static CleanResult forceClean() {
        return clean(false);
    }

    public static CleanResult forceCleanAndCollect() {
        return clean(true);
    }

    private static synchronized CleanResult clean(boolean collect) {
        long now = System.nanoTime();
        if (lastCleanNanos != null) {
            long remainingNanos = FuriaConfig.cleanCooldownSeconds * 1_000_000_000L - (now - lastCleanNanos);
            if (remainingNanos > 0) {
                // Rounded up, so a wait of 0.2 s is shown as 1 s.
                return new CleanResult(true, (remainingNanos + 999_999_999L) / 1_000_000_000L, 0, 0, 0);
            }
        }
        lastCleanNanos = now;
        int released = FuriaDedup.releaseVertexCache();
        int reactivated = FuriaDedup.reactivateAutoOff();
        long freed = 0;
        if (collect) {
            long before = usedHeapBytes();
            System.gc();
            freed = Math.max(0, (before - usedHeapBytes()) / MB);
        }
        return new CleanResult(false, 0, released, reactivated, freed);
    }

    public static synchronized SnapshotResult takeSnapshot() {
        Runtime runtime = Runtime.getRuntime();
        Snapshot current = new Snapshot(
                usedHeapBytes() / MB,
                runtime.totalMemory() / MB,
                FuriaDedup.vertexHits(),
                FuriaDedup.vertexRequests(),
                FuriaDedup.vertexLookupEntries(),
                FuriaDedup.vertexCachePeakEntries());
        Snapshot previous = lastSnapshot;
        lastSnapshot = current;
        return new SnapshotResult(current, previous);
    }

    private static long usedHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
