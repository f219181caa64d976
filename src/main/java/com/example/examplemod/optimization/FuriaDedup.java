/*
 * Keeps three deduplication pools, for string tags, resource-location strings and quad vertex
 * arrays. Each is a Module that maps a key to the first value stored for it and hands that value
 * to later callers with an equal key. Requests a module scores feed its counters. A low hit rate
 * then sets disableReason and clears the pool, after which the isXActive check fails and callers
 * get their own value back. MemoryManager's clean calls releaseVertexCache and reactivateAutoOff,
 * and takeSnapshot reads the vertex getters.
 */
package com.example.examplemod.optimization;

import com.example.examplemod.FuriaConfig;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pools dos modulos StringTag, ResourceLocation e vertices. Um modulo trabalha com o seu switch
 * ligado ate que, apos {@link #AUTO_OFF_SAMPLE} pedidos, uma taxa de acerto abaixo de
 * {@code FuriaConfig.minHitRatePercent} o desligue e esvazie o seu pool.
 */
public final class FuriaDedup {

    public static final int AUTO_OFF_SAMPLE = 1_000;

    private static final Module STRING_TAG = new Module();
    private static final Module RESOURCE = new Module();
    private static final Module VERTEX = new Module();
    private static final AtomicInteger VERTEX_PEAK = new AtomicInteger();

    private FuriaDedup() {
    }

    public static String internStringTag(String value) {
        if (!isStringTagActive() || value.length() > FuriaConfig.maxInternedStringLength) return value;
        // A cap of Integer.MAX_VALUE never limits the string pool.
        return (String) STRING_TAG.intern(value, value, Integer.MAX_VALUE, true);
    }

    /** The resource module is counted by noteNamespace, once per location. */
    public static String internResourceString(String value) {
        if (!isResourceActive() || value.length() > FuriaConfig.maxInternedStringLength) return value;
        return (String) RESOURCE.intern(value, value, Integer.MAX_VALUE, false);
    }

    public static void noteNamespace(String namespace, boolean pathWasCanonical) {
        // Scored as a hit when pathWasCanonical is false; nothing is counted while the module is
        // inactive.
        if (isResourceActive()) RESOURCE.count(!pathWasCanonical);
    }

    public static int[] internVertices(int[] vertices) {
        if (!isVertexActive()) return vertices;
        // IntBuffer compares by contents.
        int[] pooled = (int[]) VERTEX.intern(IntBuffer.wrap(vertices), vertices, FuriaConfig.vertexCacheCap, true);
        // The pooled array is also the backing store of its IntBuffer key, so it must not be
        // changed once pooled. The peak keeps the largest pool size seen, and clears never lower
        // it.
        VERTEX_PEAK.accumulateAndGet(VERTEX.pool.size(), Math::max);
        return pooled;
    }

    public static int releaseVertexCache() {
        // Counters and the peak are left as they are.
        int released = VERTEX.pool.size();
        VERTEX.pool.clear();
        return released;
    }

    public static int reactivateAutoOff() {
        int reactivated = 0;
        for (Module module : new Module[] {STRING_TAG, RESOURCE, VERTEX}) {
            if (module.disableReason != null) {
                // Fresh counters make the next AUTO_OFF_SAMPLE requests a new sample; the pool was
                // already emptied when the module went off.
                module.requests.set(0);
                module.hits.set(0);
                module.disableReason = null;
                reactivated++;
            }
        }
        return reactivated;
    }

    public static boolean isStringTagActive() { return FuriaConfig.stringTagDedup && STRING_TAG.disableReason == null; }
    public static boolean isResourceActive() { return FuriaConfig.resourceLocationDedup && RESOURCE.disableReason == null; }
    public static boolean isVertexActive() { return FuriaConfig.vertexDedup && VERTEX.disableReason == null; }

    public static long stringTagRequests() { return STRING_TAG.requests.get(); }
    public static long stringTagHits() { return STRING_TAG.hits.get(); }
    public static String stringTagDisableReason() { return STRING_TAG.disableReason; }

    public static long resourceRequests() { return RESOURCE.requests.get(); }
    public static long resourceHits() { return RESOURCE.hits.get(); }
    public static String resourceDisableReason() { return RESOURCE.disableReason; }

    public static long vertexRequests() { return VERTEX.requests.get(); }
    public static long vertexHits() { return VERTEX.hits.get(); }
    public static String vertexDisableReason() { return VERTEX.disableReason; }
    public static int vertexLookupEntries() { return VERTEX.pool.size(); }
    public static int vertexCachePeakEntries() { return VERTEX_PEAK.get(); }

    private static final class Module {
        final Map<Object, Object> pool = new ConcurrentHashMap<>();
        final AtomicLong requests = new AtomicLong();
        final AtomicLong hits = new AtomicLong();
        volatile String disableReason;

        /** O valor do pool com a mesma chave, ou value, guardado se o pool tiver menos de cap entradas. */
        Object intern(Object key, Object value, int cap, boolean counted) {
            // Once the pool holds cap entries, it only looks keys up. With cap 2 and two entries,
            // a new key is a counted miss and the caller keeps its own value.
            Object pooled = pool.size() < cap ? pool.putIfAbsent(key, value) : pool.get(key);
            if (counted) count(pooled != null);
            return pooled != null ? pooled : value;
        }

        void count(boolean hit) {
            long reqs = requests.incrementAndGet();
            long hitCount = hit ? hits.incrementAndGet() : hits.get();
            int min = FuriaConfig.minHitRatePercent;
            // Checked on every request from the sample size on, and multiplied out to avoid
            // integer division. With min 25, 200 hits in 1000 requests gives 20000 < 25000, so the
            // module turns off.
            if (reqs >= AUTO_OFF_SAMPLE && hitCount * 100 < reqs * min && disableReason == null) {
                disableReason = "taxa de acerto " + hitCount * 100 / reqs + "% abaixo do minimo de " + min + "% apos " + reqs + " pedidos";
                pool.clear();
            }
        }
    }
}
