package telretra.lang.vm;

/**
 * How a machine is sized.
 *
 * @param memoryBytes       the whole address space, null page included
 * @param stackBytes        the stack at the top of the address space
 * @param consoleLimitBytes the console bytes kept; later output is dropped
 * @param seed              the seed of the machine's random numbers
 */
public record VmOptions(int memoryBytes, int stackBytes, int consoleLimitBytes, long seed) {
  /**
   * The options for a RAM tier: static data (from {@link VmMemory#staticBytes}) at the bottom,
   * the rest of the tier is stack.
   *
   * @throws IllegalArgumentException when the static data leaves no room for a frame
   */
  public static VmOptions forTier(long tierBytes, long staticBytes) {
    // The stack gets the rest of the tier once static data is rounded up to 16. For example, a
    // tier of 65536 with 4200 static bytes leaves 65536 - 4208 = 61328.
    long stack = tierBytes - VmMemory.align(staticBytes);
    // The tier must fit an int, and the stack must hold at least one empty frame, which takes 16
    // bytes.
    if (tierBytes > Integer.MAX_VALUE || stack < VmMemory.frameFootprint(0)) {
      throw new IllegalArgumentException(staticBytes + " bytes of static data do not fit a tier of "
          + tierBytes + " bytes");
    }
    // The console keeps 64 KiB and the seed is 0. Both can be changed with the with methods.
    return new VmOptions((int) tierBytes, (int) stack, 65536, 0L);
  }

  public VmOptions withConsoleLimitBytes(int limit) {
    return new VmOptions(memoryBytes, stackBytes, limit, seed);
  }

  public VmOptions withSeed(long value) {
    return new VmOptions(memoryBytes, stackBytes, consoleLimitBytes, value);
  }
}
