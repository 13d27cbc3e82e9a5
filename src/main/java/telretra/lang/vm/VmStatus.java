package telretra.lang.vm;

/** Where a {@link VirtualMachine} stands. */
public enum VmStatus {
  /** Ready to run the instruction at its pc. */
  RUNNING,
  /** Parked on a host function that blocks; see {@link VirtualMachine#resume} and {@link VirtualMachine#retry}. */
  SUSPENDED,
  /** The program ended, by returning from its outermost frame or by a host exit. */
  HALTED,
  /** The program stopped on a fault; {@link VirtualMachine#fault} tells which. */
  FAULTED
}
