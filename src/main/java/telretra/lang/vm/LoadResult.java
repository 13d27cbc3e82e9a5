package telretra.lang.vm;

import java.util.List;

import telretra.lang.bytecode.VerificationProblem;

/**
 * The verdict of loading a program: a {@link Loaded} machine to run, or a
 * {@link Refused} program with the problems found.
 * The two never overlap: a refused program has no machine.
 */
public sealed interface LoadResult {
  /** The program verified; the machine is ready to {@link VirtualMachine#run run}. */
  record Loaded(VirtualMachine vm) implements LoadResult {
  }

  /** The program was refused; {@link #problems} lists what is wrong, never empty. */
  record Refused(List<VerificationProblem> problems) implements LoadResult {
    public Refused {
      // Copied first, so the emptiness check and the stored list both see one fixed snapshot of
      // the caller's list; later changes to that list cannot empty a refusal.
      problems = List.copyOf(problems);
      if (problems.isEmpty()) {
        throw new IllegalArgumentException("A refusal needs at least one problem");
      }
    }
  }

  /** The machine, for the common case where the program is known to verify. */
  default VirtualMachine orThrow() {
    // The switch is exhaustive over the sealed interface, so a new result kind fails to compile
    // here until handled.
    return switch (this) {
      case Loaded loaded -> loaded.vm();
      case Refused refused -> throw new IllegalStateException("Program refused: " + refused.problems());
    };
  }
}
