package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Compacta mapas pequenos de {@link CompoundTag}: ao construir com um mapa com
 * menos de 12 entries, substitui por uma copia em {@link HashMap} com capacidade
 * ajustada ao tamanho, evitando buckets desperdicados.
 *
 * <p>Ativo apenas quando {@code FuriaConfig.compoundTagCompact} esta ligado.
 */
@Mixin(CompoundTag.class)
public abstract class CompoundTagCompactMixin {

    @Shadow @Final @Mutable
    private Map<String, Tag> tags;

    @Inject(
        method = "<init>(Ljava/util/Map;)V",
        at = @At("RETURN"),
        require = 0
    )
    private void furia$compactMap(Map<String, Tag> incoming, CallbackInfo ci) {
        // The audit mark runs before the config check, so it is reached on every constructor call
        // even with the option off.
        MixinAudit.markCompoundTag();
        if (!FuriaConfig.compoundTagCompact) return;
        if (incoming == null) return;
        int size = incoming.size();
        if (size == 0) return; // mapa vazio -- nao toca
        if (size >= 12) return; // grande demais para compensar a copia
        // Capacidade calculada para o load factor 0.75 comportar size entries sem rehash.
        int capacity = (int) (size / 0.75f) + 1;
        // Example: size 11 gives (int) 14.67 + 1 = 15; HashMap rounds this to 16 with threshold
        // 12, so all 11 entries fit.
        Map<String, Tag> compact = new HashMap<>(capacity);
        compact.putAll(incoming);
        // From here the tag holds its own copy, so later changes to the caller's map no longer
        // reach this tag.
        this.tags = compact;
    }
}
