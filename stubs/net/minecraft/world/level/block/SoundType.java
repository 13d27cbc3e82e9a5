// Plain stand-in for the host's SoundType.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Only the place sound is held; the game's sound type also has break, step, hit and fall sounds.
 */
public record SoundType(float volume, float pitch, SoundEvent placeSound) {
	public static final SoundType STONE = new SoundType(1f, 1f, SoundEvents.STONE_PLACE);

	public float getVolume() { return volume; }

	public float getPitch() { return pitch; }

	public SoundEvent getPlaceSound() { return placeSound; }
}
