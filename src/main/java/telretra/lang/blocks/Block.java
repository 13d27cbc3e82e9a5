package telretra.lang.blocks;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.lang.profile.LanguageFeature;

/**
 * One block of a {@link BlockDocument}: its kind, the text {@code [start, end)} it covers, its
 * fields and slots sorted by start, and the language features used inside it that no child block
 * owns.
 */
public record Block(BlockKind kind, int start, int end, List<Field> fields, List<Slot> slots,
		Set<LanguageFeature> features) implements Ranged {

	/**
	 * The copies keep the record immutable whatever the caller does later to its lists;
	 * List.copyOf and Set.copyOf throw on null elements.
	 */
	public Block {
		fields = List.copyOf(fields);
		slots = List.copyOf(slots);
		features = Set.copyOf(features);
	}

	/** The first field of the role. */
	public Optional<Field> field(FieldRole role) {
		return fields.stream().filter(field -> field.role() == role).findFirst();
	}
}
