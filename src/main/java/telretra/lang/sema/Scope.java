package telretra.lang.sema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.TagDeclaration;

/**
 * One lexical scope: its ordinary identifiers in declaration order and its tags. The labels of a
 * function live in a scope of kind {@link Kind#FUNCTION} outside the lookup chain.
 */
public final class Scope {

    /** The kinds of scope of C 6.2.1. */
    public enum Kind {
        FILE,
        /** The labels of one function body. */
        FUNCTION,
        BLOCK,
        FUNCTION_PROTOTYPE
    }

    private final Kind kind;
    private final @Nullable Scope parent;
    private final Map<String, Symbol> byName = new HashMap<>();
    private final List<Symbol> symbols = new ArrayList<>();
    /**
     * Identity, not equals: a symbol is listed once even when declared again or under another
     * name.
     */
    private final Set<Symbol> declared = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, TagDeclaration> tags = new HashMap<>();

    Scope(Kind kind, @Nullable Scope parent) {
        this.kind = kind;
        this.parent = parent;
    }

    public Kind kind() {
        return kind;
    }

    public Optional<Scope> parent() {
        return Optional.ofNullable(parent);
    }

    /** The symbols declared here, in declaration order, each once. */
    public Iterable<Symbol> symbols() {
        return Collections.unmodifiableList(symbols);
    }

    /** The symbol {@code name} denotes here or in an enclosing scope. */
    public Optional<Symbol> lookup(String name) {
        // Innermost scope first and the first hit wins, so an inner declaration hides an outer one
        // of the same name.
        for (Scope scope = this; scope != null; scope = scope.parent) {
            Symbol symbol = scope.byName.get(name);
            if (symbol != null) {
                return Optional.of(symbol);
            }
        }
        return Optional.empty();
    }

    public Optional<Symbol> lookupLocal(String name) {
        return Optional.ofNullable(byName.get(name));
    }

    /** Declares {@code name}; a later declaration of the same name hides the earlier one. */
    void declare(String name, Symbol symbol) {
        // The map keeps only the latest symbol for a name, while symbols keeps every distinct one,
        // so a hidden symbol still appears in symbols().
        byName.put(name, symbol);
        if (declared.add(symbol)) {
            symbols.add(symbol);
        }
    }

    public Optional<TagDeclaration> lookupTag(String name) {
        // Tags are a name space apart from ordinary identifiers, so a tag and a variable may share
        // a name.
        for (Scope scope = this; scope != null; scope = scope.parent) {
            TagDeclaration tag = scope.tags.get(name);
            if (tag != null) {
                return Optional.of(tag);
            }
        }
        return Optional.empty();
    }

    public Optional<TagDeclaration> lookupLocalTag(String name) {
        return Optional.ofNullable(tags.get(name));
    }

    void declareTag(String name, TagDeclaration tag) {
        // No check for an existing tag: a second declaration here replaces the first.
        tags.put(name, tag);
    }
}
