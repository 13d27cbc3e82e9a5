package telretra.lang.lower;

import java.util.Map;

/**
 * What the lowering and the linker know about the host: the functions it provides, with the
 * cycles each call costs. Without any, undefined functions are not checked.
 *
 * @param syscallCosts the host functions by name, with their cycle costs
 */
public record LoweringOptions(Map<String, Integer> syscallCosts) {

    public LoweringOptions {
        // The copy cannot change later; Map.copyOf rejects null names and costs.
        syscallCosts = Map.copyOf(syscallCosts);
    }

    /** Whether the host's functions are known, so that a call to any other is undefined. */
    public boolean knowsExternals() {
        // An empty map means the host is unknown, not that it offers nothing.
        return !syscallCosts.isEmpty();
    }

    public boolean isExternal(String name) {
        return syscallCosts.containsKey(name);
    }

    /** The cycles a call to the host function costs; 0 for one the options do not know. */
    public int cost(String name) {
        // A name missing from the map costs 0 cycles.
        return syscallCosts.getOrDefault(name, 0);
    }
}
