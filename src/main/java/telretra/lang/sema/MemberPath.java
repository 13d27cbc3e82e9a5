package telretra.lang.sema;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/**
 * A member reached from a record, through anonymous struct and union members: the leaf member, its
 * byte offset from the start of the record (for a bit-field, that of its storage unit) and its bit
 * offset in that unit.
 */
public record MemberPath(TagDeclaration.Member member, long offset, int bitOffset) {

    /** The member {@code name} of the complete record {@code tag}, or null if it has none. */
    public static @Nullable MemberPath find(DataLayout layout, TagDeclaration tag, String name) {
        for (DataLayout.MemberLayout placed : layout.layoutOf(tag).members()) {
            TagDeclaration.Member member = placed.member();
            if (name.equals(member.name())) {
                return new MemberPath(member, placed.byteOffset(), placed.bitOffset());
            }
            // Only anonymous struct or union members are searched into, because their members are
            // named as if they belonged to the enclosing record.
            TagDeclaration nested = member.isAnonymous() ? Conversions.recordTag(member.type()) : null;
            // An incomplete nested record has no layout to ask for, so it is skipped.
            if (nested != null && nested.isComplete()) {
                MemberPath inner = find(layout, nested, name);
                if (inner != null) {
                    // Byte offsets add along the path: byte 4 inside an anonymous struct at byte 8
                    // gives 12; the bit offset stays the inner one.
                    return new MemberPath(inner.member, placed.byteOffset() + inner.offset, inner.bitOffset);
                }
            }
        }
        return null;
    }

    /** Adds every member name reachable from {@code tag}, for suggestions. */
    public static void collectNames(TagDeclaration tag, List<String> into) {
        for (TagDeclaration.Member member : tag.members()) {
            if (member.name() != null) {
                into.add(member.name());
            }
            // Unlike find, completeness is not checked, since only names are gathered.
            TagDeclaration nested = member.isAnonymous() ? Conversions.recordTag(member.type()) : null;
            if (nested != null) {
                collectNames(nested, into);
            }
        }
    }
}
