/*
 * Serves the clean and snapshot commands. clean returns a skipped result while the previous run's
 * cooldown is still pending. Otherwise it empties FuriaDedup's vertex pool and re-enables auto-off
 * modules; when collect is true it also calls System.gc and reports the drop in used heap.
 * takeSnapshot returns the new heap and vertex figures together with the previous snapshot, so the
 * caller can print a delta. Both are synchronized on the class.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.FuriaDedup;

/**
 * Limpeza manual e snapshots de memoria dos comandos {@code /furiamemory clean} e {@code snapshot}.
 */
public final class MemoryManager {

    private static final long MB = 1024L * 1024L;

    /** System.nanoTime da ultima limpeza que rodou; null antes da primeira. */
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
        // Cooldown left in nanoseconds, zero before the first clean. With a 30 s cooldown and the
        // last clean 10 s ago, this is 30e9 - 10e9 = 20e9, shown as 20 s; a cooldown of 0 never
        // blocks.
        long remaining = lastCleanNanos == null ? 0 : FuriaConfig.cleanCooldownSeconds * 1_000_000_000L - (now - lastCleanNanos);
        if (remaining > 0) {
            // Rounded up: 0.2 s left is shown as 1 s.
            return new CleanResult(true, (remaining + 999_999_999L) / 1_000_000_000L, 0, 0, 0);
        }
        // Stamped before the work, so the cooldown counts from the start of this run.
        lastCleanNanos = now;
        int released = FuriaDedup.releaseVertexCache();
        int reactivated = FuriaDedup.reactivateAutoOff();
        long freed = 0;
        if (collect) {
            long before = usedHeapBytes();
            System.gc();
            // Clamped at 0 because the heap can grow between the two readings; the division
            // truncates to whole MB.
            freed = Math.max(0, (before - usedHeapBytes()) / MB);
        }
        return new CleanResult(false, 0, released, reactivated, freed);
    }

    public static synchronized SnapshotResult takeSnapshot() {
        Snapshot current = new Snapshot(usedHeapBytes() / MB, Runtime.getRuntime().totalMemory() / MB,
                FuriaDedup.vertexHits(), FuriaDedup.vertexRequests(),
                FuriaDedup.vertexLookupEntries(), FuriaDedup.vertexCachePeakEntries());
        SnapshotResult result = new SnapshotResult(current, lastSnapshot);
        lastSnapshot = current;
        return result;
    }

    private static long usedHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
