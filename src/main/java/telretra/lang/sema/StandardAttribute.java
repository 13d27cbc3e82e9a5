package telretra.lang.sema;

import java.util.Locale;
import java.util.Optional;

import telretra.lang.ast.Attribute;

/** The attributes C23 defines; vendor-prefixed and unknown attributes are ignored. */
public enum StandardAttribute {
    DEPRECATED,
    FALLTHROUGH,
    MAYBE_UNUSED,
    NODISCARD,
    NORETURN,
    REPRODUCIBLE,
    UNSEQUENCED;

    /** The standard attribute {@code attribute} names, in its plain or {@code __name__} form. */
    public static Optional<StandardAttribute> of(Attribute attribute) {
        // Any prefixed attribute, vendor or otherwise, never matches.
        if (attribute.prefix() != null) {
            return Optional.empty();
        }
        String name = attribute.name().name();
        // A name longer than four characters keeps at least one character after stripping, so
        // "__nodiscard__" becomes "nodiscard" and "____" is left as is.
        if (name.length() > 4 && name.startsWith("__") && name.endsWith("__")) {
            name = name.substring(2, name.length() - 2);
        }
        for (StandardAttribute candidate : values()) {
            // The comparison is case-sensitive against the lower-cased constant, so "maybe_unused"
            // matches and "NoDiscard" does not.
            if (candidate.name().toLowerCase(Locale.ROOT).equals(name)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
