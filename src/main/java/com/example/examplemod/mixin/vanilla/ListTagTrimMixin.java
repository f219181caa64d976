package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Trima o {@code list} de {@link ListTag} apos a construcao quando ele e um
 * {@link ArrayList}, liberando a capacidade sobrando.
 *
 * <p>Ativo apenas quando {@code FuriaConfig.listTagTrim} esta ligado. Listas
 * vazias ou de outros tipos nao sao tocadas.
 */
@Mixin(ListTag.class)
public abstract class ListTagTrimMixin {

    @Shadow @Final
    private List<Tag> list;

    @Inject(
        method = "<init>(Ljava/util/List;B)V",
        at = @At("RETURN"),
        require = 0
    )
    private void furia$trimList(List<Tag> incoming, byte type, CallbackInfo ci) {
        // The audit mark is reached before the config check, on every constructor call.
        MixinAudit.markListTag();
        if (!FuriaConfig.listTagTrim) return;
        List<Tag> backing = this.list;
        if (backing == null || backing.isEmpty()) return;
        if (backing instanceof ArrayList<?> arrayList) {
            // trimToSize only drops spare capacity; contents and order stay the same, and a later
            // add grows the array again.
            arrayList.trimToSize();
        }
        // Listas que nao sao ArrayList ficam como estao.
    }
}
