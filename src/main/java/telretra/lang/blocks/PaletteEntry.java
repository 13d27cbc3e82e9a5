package telretra.lang.blocks;

import java.util.Set;

import telretra.lang.profile.LanguageFeature;

/**
 * One block the palette offers: the code it inserts, that code's block (its offsets index
 * {@code code}), the label key, or {@code ""} when the block labels itself, and every language
 * feature the code uses, which the profile must allow.
 */
public record PaletteEntry(PaletteCategory category, String key, String code, Block block,
		Set<LanguageFeature> features) {

	public PaletteEntry {
		// Set.copyOf drops duplicates, gives an unmodifiable set and throws on a null feature.
		features = Set.copyOf(features);
	}
}
