// Plain stand-in for the host's SpawnEggItem.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

/** Used on a block, spawns its entity on the clicked face, and uses up one egg outside creative. */
public class SpawnEggItem extends Item {
	private final EntityType<?> type;

	public SpawnEggItem(Properties properties) {
		super(properties);
		type = properties.spawnEgg;
	}

	/**
	 * A clicked spawner is left unchanged here, unlike the game, which sets it to this entity.
	 */
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
		Entity entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
		if (entity == null) return InteractionResult.FAIL;
		BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
		entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
		level.addFreshEntity(entity);
		if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS;
	}
}
