/*
 * Turns each PlayerSlot declaration into a NeoForge attachment type and hands back a Cell that
 * reads and writes that attachment on a server player. create records each type under the slot id,
 * and register later puts every recorded type into the attachment registry, so all create calls
 * must happen before register.
 */
package telretra.compat.events;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

import telretra.common.persistence.Kept;
import telretra.common.persistence.PlayerSlot;

/**
 * Declares player-kept state as NeoForge attachments, serialized with the
 * player and copied across death.
 */
public final class NeoForgeSlots implements PlayerSlot.Factory {
  /**
   * Insertion order keeps registration in creation order; a repeated slot id replaces the earlier
   * type.
   */
  private final Map<Identifier, AttachmentType<?>> types = new LinkedHashMap<>();

  @Override
  public <T> PlayerSlot.Cell<T> create(PlayerSlot<T> slot) {
    AttachmentType<Kept<T>> type = AttachmentType.<Kept<T>>builder(slot::initial)
        .serialize(MapCodec.assumeMapUnsafe(slot.codec()))
        .copyOnDeath()
        .build();
    types.put(slot.id(), type);
    return new PlayerSlot.Cell<>() {
      @Override
      public @Nullable Kept<T> read(ServerPlayer player) {
        // Null when the attachment was never set on this player; the initial value is not created
        // by a read.
        return player.getExistingDataOrNull(type);
      }

      @Override
      public void write(ServerPlayer player, Kept<T> value) {
        player.setData(type, value);
      }
    };
  }

  public void register() {
    types.forEach((id, type) ->
        Registry.register(NeoForgeRegistries.ATTACHMENT_TYPES, id, type));
  }
}
