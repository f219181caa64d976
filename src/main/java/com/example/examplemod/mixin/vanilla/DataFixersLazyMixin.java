/*
 * Hooks the start of DataFixers.optimize. With lazyDataFixer on and ModCompat not reporting
 * ModernFix, it returns an already completed future holding null, so the optimisation itself is
 * skipped.
 */
package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;
import com.example.examplemod.optimization.ModCompat;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.datafix.DataFixers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adia a otimizacao do DataFixerUpper: {@link DataFixers#optimize} devolve um future ja completo.
 * Ativo apenas com {@code FuriaConfig.lazyDataFixer} ligado e sem o ModernFix.
 */
@Mixin(DataFixers.class)
public abstract class DataFixersLazyMixin {

    @Inject(
        method = "optimize(Ljava/util/Set;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void furia$deferOptimize(Set<?> types, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // Marked before the checks, so the audit records the hook whether or not it cancels.
        MixinAudit.markDataFixer();
        if (!FuriaConfig.lazyDataFixer || ModCompat.hasModernFix()) return;
        // Setting a return value on a cancellable callback ends the call here; a caller that joins
        // gets null.
        cir.setReturnValue(CompletableFuture.completedFuture(null));
    }
}
