// Plain stand-in for the host's ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag for the client. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
	public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
		// No level falls back to empty registries; Minecraft's create needs one.
		return new ClientboundBlockEntityDataPacket(entity.getBlockPos(),
			entity.getUpdateTag(entity.getLevel() != null ? entity.getLevel().registryAccess()
				: net.minecraft.core.RegistryAccess.EMPTY));
	}
}
