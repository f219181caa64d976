package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Interna os campos {@code namespace}/{@code path} de cada {@link ResourceLocation}
 * construida via {@link ResourceLocation#fromNamespaceAndPath} e registra os
 * namespaces em {@link FuriaDedup} para diagnostico.
 *
 * <p>So troca as referencias pelas strings canonicas; o conteudo nunca muda.
 * Ativo apenas quando {@code FuriaConfig.resourceLocationDedup} esta ligado.
 */
@Mixin(ResourceLocation.class)
public abstract class ResourceLocationInternMixin {

    @Shadow @Final @Mutable
    private String namespace;
    @Shadow @Final @Mutable
    private String path;

    @Inject(
        method = "fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("RETURN"),
        require = 0
    )
    private static void furia$internFields(String pNamespace, String pPath,
                                           CallbackInfoReturnable<ResourceLocation> cir) {
        MixinAudit.markResourceLocation();
        if (!FuriaConfig.resourceLocationDedup) return;
        // Only instances returned by this factory are touched; other construction paths keep their
        // original strings.
        ResourceLocation created = cir.getReturnValue();
        if (created == null) return;
        // The cast through Object is needed to compile. At runtime the mixin is part of
        // ResourceLocation, so it succeeds.
        ResourceLocationInternMixin self = (ResourceLocationInternMixin) (Object) created;
        if (self.namespace != null) {
            // Namespace is canonicalised first so that noteNamespace below receives the canonical
            // instance.
            self.namespace = FuriaDedup.internResourceString(self.namespace);
        }
        if (self.path != null) {
            String canonicalPath = FuriaDedup.internResourceString(self.path);
            // This reference comparison must run before path is reassigned; afterwards it would
            // always be true.
            FuriaDedup.noteNamespace(self.namespace, canonicalPath == self.path);
            self.path = canonicalPath;
        }
    }
}
