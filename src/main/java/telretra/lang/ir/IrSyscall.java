package telretra.lang.ir;

import telretra.lang.source.Span;

/**
 * A function the unit calls but does not define, imported from the host.
 *
 * @param index         the dense module-wide syscall index
 * @param name          the C name
 * @param signature     the canonical declaration spelling
 * @param argumentCount the IR argument count at call sites, hidden arguments included
 * @param cost          the cycle cost charged per call
 * @param declaration   the declaration span
 */
public record IrSyscall(int index, String name, String signature, int argumentCount, int cost, Span declaration) {
}
