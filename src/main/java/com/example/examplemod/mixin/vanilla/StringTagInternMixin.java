/*
 * After a StringTag is built from a String, swaps its data for the canonical copy from
 * FuriaDedup's string-tag pool, so equal tags share one String instance.
 */
package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.nbt.StringTag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Troca o {@code data} de cada {@link StringTag} pela string canonica do pool. Ativo apenas
 * quando {@code FuriaConfig.stringTagDedup} esta ligado.
 */
@Mixin(StringTag.class)
public abstract class StringTagInternMixin {

    @Shadow @Final @Mutable
    private String data;

    /**
     * Only the String constructor is targeted; at RETURN the field has already been set by the
     * constructor.
     */
    @Inject(
        method = "<init>(Ljava/lang/String;)V",
        at = @At("RETURN"),
        require = 0
    )
    private void furia$internData(String value, CallbackInfo ci) {
        MixinAudit.markStringTag();
        if (!FuriaConfig.stringTagDedup) return;
        // Strings longer than maxInternedStringLength, or any string while the module is auto-off,
        // come back unchanged.
        this.data = FuriaDedup.internStringTag(this.data);
    }
}
