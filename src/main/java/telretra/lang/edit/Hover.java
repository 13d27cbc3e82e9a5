package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.sema.Linkage;
import telretra.lang.sema.StorageDuration;

/** What the name under the pointer is. */
public sealed interface Hover permits Hover.SymbolHover, Hover.MemberHover, Hover.MacroHover, Hover.TagHover {

    /** The hovered name. */
    Range range();

    /**
     * An ordinary identifier: variable, parameter, function, typedef, enumerator or label.
     *
     * @param header   the header declaring a library function, else {@code null}
     * @param docKey   a library function's documentation key, else {@code null}
     * @param constant the value of an enumerator or constant variable, else {@code null}
     */
    record SymbolHover(Range range, String name, SymbolKind kind, String declaration, @Nullable StorageDuration storage,
                       @Nullable Linkage linkage, @Nullable Location definition, @Nullable String header,
                       @Nullable String docKey, @Nullable String constant) implements Hover {

        public Optional<String> documentation() {
            // Empty unless docKey is set, which the record's description limits to library
            // functions.
            return Optional.ofNullable(docKey);
        }
    }

    /**
     * A struct or union member.
     *
     * @param record     the record's spelling, such as {@code struct point}
     * @param byteOffset the member's offset in the record, {@code -1} for a bit-field or an incomplete record
     */
    record MemberHover(Range range, String name, String declaration, String record, long byteOffset,
                       @Nullable Location definition) implements Hover {
    }

    /**
     * A macro.
     *
     * @param parameters the parameter names, {@code ...} last for a variadic macro
     */
    record MacroHover(Range range, String name, boolean functionLike, List<String> parameters, String expansion,
                      @Nullable Location definition) implements Hover {

        public MacroHover {
            // Copies the list; a null list or element throws.
            parameters = List.copyOf(parameters);
        }

        /** The definition as it could be written: {@code #define NAME(a, ...) expansion}. */
        public String defineLine() {
            // For example, MAX with parameters a and b and expansion {@code ((a)>(b)?(a):(b))}
            // gives {@code #define MAX(a, b) ((a)>(b)?(a):(b))}. A function-like macro without
            // parameters gives {@code NAME()}, and an empty expansion adds no trailing space.
            StringBuilder line = new StringBuilder("#define ").append(name);
            if (functionLike) {
                line.append('(').append(String.join(", ", parameters)).append(')');
            }
            if (!expansion.isEmpty()) {
                line.append(' ').append(expansion);
            }
            return line.toString();
        }
    }

    /**
     * A struct, union or enum tag.
     *
     * @param size      the size in bytes, {@code -1} when incomplete
     * @param alignment the alignment in bytes, {@code -1} when incomplete
     * @param members   the member or enumerator names
     */
    record TagHover(Range range, String name, SymbolKind kind, boolean complete, long size, int alignment,
                    List<String> members, @Nullable Location definition) implements Hover {

        public TagHover {
            // Copies the list; a null list or element throws.
            members = List.copyOf(members);
        }
    }
}
