package telretra.lang.compile;

import java.util.Map;

import telretra.lang.lower.LoweringOptions;

/**
 * How a program is compiled.
 *
 * @param syscallCosts     the host functions a program may call, by name, with the cycles a call
 *                         costs; empty when the host is not known, so no call is undefined
 * @param warningsAsErrors whether a warning fails the compile
 */
public record CompilerOptions(Map<String, Integer> syscallCosts, boolean warningsAsErrors) {

    public CompilerOptions {
        // A copy, so the caller's map can change afterwards. Map.copyOf rejects null names and
        // costs.
        syscallCosts = Map.copyOf(syscallCosts);
    }

    LoweringOptions lowering() {
        // A new LoweringOptions on each call, from the copied costs.
        return new LoweringOptions(syscallCosts);
    }
}
