package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;

/** How a {@link VirtualMachine#invoke call of one function} ended. */
public sealed interface InvokeResult {
  /** The function returned this value. */
  record Returned(long value) implements InvokeResult {
  }

  /** The program faulted during the call. */
  record Faulted(Diagnostic fault) implements InvokeResult {
  }

  /**
   * The call did not return: the budget ran out ({@link VmStatus#RUNNING}), a host function
   * blocked ({@link VmStatus#SUSPENDED}) or the program exited ({@link VmStatus#HALTED}).
   */
  record Stopped(VmStatus status) implements InvokeResult {
  }
}
