package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;

/**
 * A fault of the running program, thrown by {@link VmMemory} and by host functions. The machine
 * catches it and stops {@link VmStatus#FAULTED} with a diagnostic at the running instruction.
 */
public final class VmFault extends RuntimeException {
  private final DiagnosticCode code;
  private final Object[] arguments;

  /**
   * @param code      a runtime diagnostic code
   * @param arguments the diagnostic's arguments as alternating names and values
   */
  public VmFault(DiagnosticCode code, Object... arguments) {
    // The message is the code's id and there is no cause. Suppression and stack trace are off, so
    // the fault is cheap to throw on every run-time error the machine catches.
    super(code.id(), null, false, false);
    this.code = code;
    // Copied, so a later change to the caller's array does not alter the diagnostic.
    this.arguments = arguments.clone();
  }

  public DiagnosticCode code() {
    return code;
  }

  Diagnostic at(Span span) {
    return Diagnostic.of(code, span, arguments);
  }
}
