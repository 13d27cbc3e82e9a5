package telretra.lang.types;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * One struct, union or enum tag of one translation unit, named or anonymous.
 * It starts incomplete and is completed once by its definition (an enum also
 * by fixing its underlying type). Tags are compared by identity; {@link #id()}
 * is unique within the unit.
 */
public final class TagDeclaration {
    /** The three kinds of tag. */
    public enum Kind {
        STRUCT, UNION, ENUM;

        /** The keyword that introduces the tag, e.g. {@code "struct"}. */
        public String keyword() {
            // Locale.ROOT keeps the keyword the same under locales with other case rules, such as
            // the dotless i of Turkish for UNION.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One member of a struct or union. {@code bitWidth} is -1 for an ordinary
     * member; a null name with no bit width is an anonymous struct or union.
     */
    public record Member(@Nullable String name, CType type, int bitWidth, Span span) {
        /** An ordinary member, not a bit-field. */
        public static Member of(String name, CType type, Span span) {
            return new Member(name, type, -1, span);
        }

        public boolean isBitField() {
            // Zero counts as a bit-field, so an unnamed zero-width bit-field is not anonymous;
            // only -1 marks an ordinary member.
            return bitWidth >= 0;
        }

        /** An anonymous struct or union member; an unnamed bit-field is not anonymous. */
        public boolean isAnonymous() {
            // Unnamed bit-fields are excluded here, so findMember never searches into them.
            return name == null && !isBitField();
        }
    }

    /** One enumeration constant and its value. */
    public record Enumerator(String name, long value, Span span) {
    }

    private final int id;
    private final Kind kind;
    private final @Nullable String name;
    private final Span declarationSpan;
    private @Nullable Span definitionSpan;
    private boolean complete;
    /**
     * Members start as an empty list so members() never needs a null check; enumerators stay null
     * to tell "not given" from "given empty".
     */
    private List<Member> members = List.of();
    private @Nullable List<Enumerator> enumerators;
    private @Nullable CType underlyingType;
    private boolean fixedUnderlyingType;

    public TagDeclaration(int id, Kind kind, @Nullable String name, Span declarationSpan) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.declarationSpan = declarationSpan;
    }

    public int id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    /** The tag name; empty for an anonymous tag. */
    public Optional<String> name() {
        return Optional.ofNullable(name);
    }

    /** Where the tag was first declared. */
    public Span declarationSpan() {
        return declarationSpan;
    }

    /** Where the tag was completed, once it is. */
    public Optional<Span> definitionSpan() {
        return Optional.ofNullable(definitionSpan);
    }

    public boolean isComplete() {
        return complete;
    }

    /** Completes a struct or union with its members. */
    public void complete(List<Member> members, Span definitionSpan) {
        // The copy keeps later changes to the caller's list from reaching the members; List.copyOf
        // also rejects null elements.
        this.members = List.copyOf(members);
        this.definitionSpan = definitionSpan;
        this.complete = true;
    }

    /** The members in declaration order; empty while incomplete. */
    public List<Member> members() {
        return members;
    }

    /**
     * The member called {@code name}, looked up through anonymous struct and
     * union members, so the member found may belong to a nested record.
     */
    public Optional<Member> findMember(String name) {
        // An anonymous member is searched at its own position, so the first match in declaration
        // order wins, direct or nested.
        for (Member member : members) {
            if (name.equals(member.name())) {
                return Optional.of(member);
            }
            if (member.isAnonymous()) {
                // Qualifiers are dropped so a const or volatile anonymous member is still
                // searched; any other type gives no nested lookup.
                TagDeclaration nested = switch (member.type().unqualified()) {
                    case StructType s -> s.declaration();
                    case UnionType u -> u.declaration();
                    default -> null;
                };
                Optional<Member> found = nested == null ? Optional.empty() : nested.findMember(name);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    /** Fixes an enum's underlying type ({@code enum E : T}), which completes the enum. */
    public void fixUnderlyingType(CType type, Span span) {
        this.underlyingType = type;
        this.fixedUnderlyingType = true;
        // Only a first span is kept here; completeEnum later overwrites it with the span of the
        // enumerator list.
        if (definitionSpan == null) {
            this.definitionSpan = span;
        }
        // An enum with a fixed type is complete before its enumerators are given; hasEnumerators()
        // tells the two states apart.
        this.complete = true;
    }

    public boolean hasFixedUnderlyingType() {
        return fixedUnderlyingType;
    }

    /** Completes an enum with its enumerators and underlying type. */
    public void completeEnum(List<Enumerator> enumerators, CType underlying, Span definitionSpan) {
        this.enumerators = List.copyOf(enumerators);
        // This does not set fixedUnderlyingType, so a deduced type is never reported as fixed.
        this.underlyingType = underlying;
        this.definitionSpan = definitionSpan;
        this.complete = true;
    }

    /** Whether the enumerator list was given, even an empty one. */
    public boolean hasEnumerators() {
        return enumerators != null;
    }

    /** The enumerators in declaration order; empty until they are given. */
    public List<Enumerator> enumerators() {
        return enumerators == null ? List.of() : enumerators;
    }

    /** An enum's underlying type; {@code int} while it is not known yet. */
    public CType underlyingType() {
        // Falls back to int rather than null, so callers never have to handle a missing type.
        return underlyingType == null ? IntegerType.INT : underlyingType;
    }

    /** The keyword and the name, e.g. {@code "struct point"} or {@code "union <anonymous>"}. */
    @Override
    public String toString() {
        return kind.keyword() + " " + (name == null ? "<anonymous>" : name);
    }
}
