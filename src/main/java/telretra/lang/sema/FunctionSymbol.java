package telretra.lang.sema;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import telretra.lang.source.Span;
import telretra.lang.types.FunctionType;

/**
 * A function of the unit. Every declaration of it shares this symbol; its type is that of the
 * definition once there is one, and {@code inline}, {@code _Noreturn} and the attributes gather
 * from all declarations.
 */
public final class FunctionSymbol extends AbstractSymbol implements Symbol {
    /**
     * Not final: define swaps in the definition's type, so type() read before the definition may
     * differ from type() read after it.
     */
    private FunctionType type;
    private final Linkage linkage;
    private final Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
    private boolean defined;
    private boolean inline;
    private boolean noreturn;

    FunctionSymbol(String name, FunctionType type, Linkage linkage, Span span, int declarationIndex) {
        super(name, span, declarationIndex);
        this.type = type;
        this.linkage = linkage;
    }

    @Override
    public FunctionType type() {
        return type;
    }

    public Linkage linkage() {
        return linkage;
    }

    public boolean isDefined() {
        return defined;
    }

    public boolean isInline() {
        return inline;
    }

    /** Declared {@code _Noreturn} or {@code [[noreturn]]}. */
    public boolean isNoreturn() {
        return noreturn || attributes.contains(StandardAttribute.NORETURN);
    }

    public Set<StandardAttribute> attributes() {
        return Collections.unmodifiableSet(attributes);
    }

    /** Adds what one more declaration says about the function. */
    void declare(boolean isInline, boolean isNoreturn, Set<StandardAttribute> more) {
        // Or-ing makes these sticky: once any declaration says inline or _Noreturn, a later
        // declaration that omits it does not clear it.
        inline |= isInline;
        noreturn |= isNoreturn;
        attributes.addAll(more);
    }

    /** The definition's type (with its parameter names) replaces the declared one. */
    void define(FunctionType definitionType) {
        // A second call replaces the type again; the defined flag stays true.
        this.type = definitionType;
        this.defined = true;
    }
}
