package telretra.lang.sema;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * An object: a variable, a parameter, or the unnamed storage of a compound literal (empty name).
 * The analysis completes it as it goes: an array type from its initializer, whether it is defined,
 * used, has its address taken, and a {@code constexpr} object's value.
 */
public final class VariableSymbol extends AbstractSymbol implements Symbol {
    /**
     * Not final: completeType replaces it, for example int[] with int[3] taken from the
     * initializer.
     */
    private CType type;
    private final StorageDuration storageDuration;
    private final Linkage linkage;
    /**
     * Not final: markDefinition sets it when a later declaration defines the object. Nothing
     * resets it to false.
     */
    private boolean definition;
    private final boolean constexpr;
    private final boolean parameter;
    private final Set<StandardAttribute> attributes;
    private boolean used;
    private boolean addressTaken;
    private @Nullable ConstantValue constantValue;

    VariableSymbol(String name, CType type, StorageDuration storageDuration, Linkage linkage, Span span,
            int declarationIndex, boolean definition, boolean constexpr, boolean parameter,
            Set<StandardAttribute> attributes) {
        super(name, span, declarationIndex);
        this.type = type;
        this.storageDuration = storageDuration;
        this.linkage = linkage;
        this.definition = definition;
        this.constexpr = constexpr;
        this.parameter = parameter;
        // Copied into an EnumSet so that addAttributes can grow it without touching the caller's
        // set. EnumSet.copyOf would throw on an empty set that is not an EnumSet.
        this.attributes = EnumSet.noneOf(StandardAttribute.class);
        this.attributes.addAll(attributes);
    }

    @Override
    public CType type() {
        return type;
    }

    public StorageDuration storageDuration() {
        return storageDuration;
    }

    public Linkage linkage() {
        return linkage;
    }

    /** Static or thread storage. */
    public boolean hasStaticStorage() {
        // THREAD counts as static storage here, not only STATIC.
        return storageDuration != StorageDuration.AUTOMATIC;
    }

    public boolean isParameter() {
        return parameter;
    }

    /** Whether a declaration defines it (an {@code extern} declaration without initializer does not). */
    public boolean isDefinition() {
        return definition;
    }

    public boolean isConstexpr() {
        return constexpr;
    }

    public boolean isUsed() {
        return used;
    }

    public boolean isAddressTaken() {
        return addressTaken;
    }

    /** The value of a {@code constexpr} scalar object. */
    public Optional<ConstantValue> constantValue() {
        return Optional.ofNullable(constantValue);
    }

    public Set<StandardAttribute> attributes() {
        // A read-only view, not a copy: attributes added later through addAttributes show through
        // it.
        return Collections.unmodifiableSet(attributes);
    }

    /**
     * Package-private like the other mutators, so only code in this package can change a symbol
     * after it is created.
     */
    void completeType(CType completed) {
        this.type = completed;
    }

    void markDefinition() {
        this.definition = true;
    }

    /**
     * The used and address-taken flags only ever go from false to true.
     */
    void markUsed() {
        this.used = true;
    }

    void markAddressTaken() {
        this.addressTaken = true;
    }

    /**
     * Accepts null, which clears any earlier value.
     */
    void setConstantValue(@Nullable ConstantValue value) {
        this.constantValue = value;
    }

    void addAttributes(Set<StandardAttribute> more) {
        attributes.addAll(more);
    }
}
