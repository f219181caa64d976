/*
 * After every BakedQuad constructor returns, replaces the quad's vertex array with what
 * FuriaDedup.internVertices gives back: an equal pooled array or the quad's own.
 */
package com.example.examplemod.mixin.client;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cliente: troca o {@code vertices} de cada {@link BakedQuad} pelo array igual do pool. Ativo
 * apenas quando {@code FuriaConfig.vertexDedup} esta ligado.
 */
@Mixin(BakedQuad.class)
public abstract class BakedQuadVertexDedupMixin {

    @Shadow @Final @Mutable
    protected int[] vertices;

    /**
     * require = 0 lets the game start even if no constructor matches; the audit flag then stays
     * unset.
     */
    @Inject(
        method = "<init>",
        at = @At("RETURN"),
        require = 0
    )
    private void furia$dedupVertices(CallbackInfo ci) {
        // Marked before the switch test, so the audit shows the hook ran even with dedup off.
        MixinAudit.markBakedQuad();
        if (!FuriaConfig.vertexDedup) return;
        this.vertices = FuriaDedup.internVertices(this.vertices);
    }
}
