package com.example.examplemod.optimization;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

/**
 * Detecta mods de otimizacao conhecidos para adaptar otimizacoes automaticamente.
 * Guarda em cache o resultado do {@link ModList} para nao consulta-lo a cada chamada.
 *
 * <p>Uso tipico: <pre>
 *   if (ModCompat.hasModernFix()) { ... skip otimizacao duplicada ... }
 * </pre>
 *
 * <p>Enquanto {@link ModList#get()} ainda nao esta disponivel, a resposta vem do
 * {@link LoadingModList} e nao e cacheada.
 */
public final class ModCompat {
    /**
     * Only static helpers; never instantiated.
     */
    private ModCompat() {}

    /** Cache volatile para tolerar acessos concorrentes. Fica null ate o ModList
     *  responder; depois disso nao muda mais. */
    private static volatile Boolean modernFixCached;

    /**
     * Retorna true se {@code modernfix} esta carregado.
     *
     * <p>O resultado so e cacheado quando vem do ModList.
     */
    public static boolean hasModernFix() {
        // Reads the volatile field once, so the null check and the return use the same value.
        Boolean cached = modernFixCached;
        if (cached != null) return cached;
        // Tenta o ModList primeiro; se ainda nao existir, cai no LoadingModList
        // que confirma o mod file diretamente.
        Boolean late = queryModList("modernfix");
        if (late != null) {
            // Concurrent first calls may each query and write; each stores what ModList reported.
            modernFixCached = late;
            return late;
        }
        // Not cached: it is asked again on every call until ModList answers.
        return queryLoadingModList("modernfix");
    }

    /**
     * Retorna {@code null} se o ModList ainda nao foi criado ou a consulta falhou.
     */
    private static Boolean queryModList(String modId) {
        try {
            ModList list = ModList.get();
            if (list == null) return null;
            return list.isLoaded(modId);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Confirma um mod pela LoadingModList, que pode ser consultada antes da ModList.
     * Retorna false se a consulta falhar.
     */
    private static boolean queryLoadingModList(String modId) {
        try {
            LoadingModList list = LoadingModList.get();
            // Here, the mere presence of the mod file counts as loaded.
            return list != null && list.getModFileById(modId) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Descricao curta para logs diagnosticos. */
    public static String describe() {
        // Before ModList exists this goes through the uncached LoadingModList path.
        return hasModernFix()
            ? "ModernFix detectado (modulo DataFixer cedido para ele)"
            : "nenhum mod de otimizacao conhecido detectado";
    }
}
