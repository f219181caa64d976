// Stand-in (stubs/) for Minecraft's DataFixers: optimize builds no rules, it logs and returns the type count.
package net.minecraft.util.datafix;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;

public final class DataFixers {
    public static CompletableFuture<?> optimize(Set<String> types) {
        return CompletableFuture.supplyAsync(() -> {
            LogManager.getLogger().info("DataFixerUpper: {} tipos otimizados", types.size());
            return types.size();
        });
    }
}
