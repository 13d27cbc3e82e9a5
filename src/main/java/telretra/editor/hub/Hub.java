package telretra.editor.hub;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import telretra.compat.canvas.KeyInput;

/**
 * What every hub screen shares: the tabs on offer, how to open one, and the keys that close the
 * hub or jump to a tab.
 */
public record Hub(
        List<HubTab> tabs,
        Consumer<HubTab> open,
        Predicate<KeyInput> openKey,
        Function<KeyInput, Optional<HubTab>> tabKey) {

    public Hub {
        // Copied so the tab list cannot change after the hub is built; List.copyOf also throws on
        // a null tab.
        tabs = List.copyOf(tabs);
    }
}
