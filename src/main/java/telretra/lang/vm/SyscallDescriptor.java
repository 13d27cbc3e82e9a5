package telretra.lang.vm;

/**
 * A host function a program may import, as the host offers it to {@link VirtualMachine#load}.
 *
 * @param name          the C name the program imports
 * @param argumentCount the argument words it takes
 * @param cost          the cycle cost the host charges per call, for compilers to import
 * @param handler       the implementation
 */
public record SyscallDescriptor(String name, int argumentCount, int cost, Handler handler) {
  /**
   * Runs a host function. It may {@link VirtualMachine#suspend suspend} the machine, which then
   * runs the handler again after {@link VirtualMachine#retry} or takes its result from
   * {@link VirtualMachine#resume}; it may {@link VirtualMachine#halt halt} it, or throw a
   * {@link VmFault}. Handlers also run on forks that replay the past, so they keep their state in
   * the machine ({@link VirtualMachine#hostState}), not beside it.
   */
  @FunctionalInterface
  public interface Handler {
    /**
     * @param vm        the machine calling
     * @param arguments the argument words
     * @return the result word, ignored when the handler suspended or halted the machine
     */
    long call(VirtualMachine vm, long[] arguments);
  }
}
