package telretra.lang.preprocess;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/// The macros defined at one point of preprocessing, in the order they were defined.
public final class MacroTable {

    private final Map<String, MacroDefinition> macros = new LinkedHashMap<>();

    /// Defines the macro, replacing one of the same name.
    public void define(MacroDefinition macro) {
        // Removing first moves a redefined macro to the end of the order; put alone would keep its
        // old place.
        macros.remove(macro.name());
        macros.put(macro.name(), macro);
    }

    public void undefine(String name) {
        macros.remove(name);
    }

    public Optional<MacroDefinition> lookup(String name) {
        return Optional.ofNullable(macros.get(name));
    }

    public Collection<MacroDefinition> definitions() {
        // A read-only view that follows later defines and undefines.
        return Collections.unmodifiableCollection(macros.values());
    }
}
