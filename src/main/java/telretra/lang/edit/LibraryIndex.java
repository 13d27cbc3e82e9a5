package telretra.lang.edit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The functions of the bundled headers, by name. */
public final class LibraryIndex {

    private final Map<String, LibraryFunction> byName = new LinkedHashMap<>();

    LibraryIndex(List<LibraryFunction> functions) {
        for (LibraryFunction function : functions) {
            // The first function of a name wins, and later ones are dropped; the LinkedHashMap
            // keeps insertion order.
            byName.putIfAbsent(function.name(), function);
        }
    }

    /** Every function, header by header in declaration order. */
    public Iterable<LibraryFunction> functions() {
        return byName.values();
    }

    public Optional<LibraryFunction> find(String name) {
        return Optional.ofNullable(byName.get(name));
    }
}
