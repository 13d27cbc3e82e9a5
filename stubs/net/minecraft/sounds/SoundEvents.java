// Plain stand-in for the host's SoundEvents; sounds are taken, never played.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
	public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
	public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
	public static final SoundEvent FIREWORK_ROCKET_TWINKLE = of("entity.firework_rocket.twinkle");
	public static final SoundEvent NOTE_BLOCK_BELL = of("block.note_block.bell");
	public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
	public static final SoundEvent SMITHING_TABLE_USE = of("block.smithing_table.use");
	public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = of("ui.cartography_table.take_result");
	public static final SoundEvent STONE_PLACE = of("block.stone.place");

	private SoundEvents() {}

	/**
	 * Unlike the game's sound events, these are never added to the sound event registry.
	 */
	private static SoundEvent of(String path) { return new SoundEvent(Identifier.withDefaultNamespace(path)); }
}
