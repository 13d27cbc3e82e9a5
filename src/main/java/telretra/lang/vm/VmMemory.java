package telretra.lang.vm;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.emit.StaticLayout;

/**
 * The byte memory of a machine, little-endian: the unmapped null page {@code [0, 4096)}, static
 * data from {@link #dataStart()} to {@link #heapEnd()}, and the stack {@code [stackStart(), size())}
 * growing down from the top. An access outside {@code [dataStart(), size())} throws a
 * {@link VmFault}.
 */
public final class VmMemory {
  private static final int PAGE = StaticLayout.PAGE_SIZE;
  /** Stack bytes each frame takes beyond its own, so that even empty frames use up stack. */
  private static final int FRAME_RECORD = 16;
  /**
   * Views of the byte array as little-endian shorts, ints and longs at any byte offset, aligned or
   * not.
   */
  private static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

  final byte[] bytes;
  private final int stackStart;

  VmMemory(int size, int stackStart) {
    this.bytes = new byte[size];
    this.stackStart = stackStart;
  }

  VmMemory(VmMemory other) {
    // A deep copy: writes to either memory never show in the other.
    this.bytes = other.bytes.clone();
    this.stackStart = other.stackStart;
  }

  /** The end of a program's static data, the null page included: where its stack may begin. */
  public static long staticBytes(BytecodeProgram program) {
    return layout(program, null, null);
  }

  /** The stack bytes a frame of {@code frameBytes} takes. */
  public static int frameFootprint(int frameBytes) {
    // The record size is added, then the sum is rounded up to 16. For example, 0 gives 16 and 20
    // gives 48. Sums too big for an int are capped at Integer.MAX_VALUE.
    return (int) Math.min(Integer.MAX_VALUE, align((long) frameBytes + FRAME_RECORD));
  }

  /**
   * Places the constants and then the globals exactly as {@link StaticLayout} does, filling the
   * address arrays when given.
   *
   * @return the end of the static data
   */
  static long layout(BytecodeProgram program, long @Nullable [] constants, long @Nullable [] globals) {
    // Static data starts above the null page, so address 0 and its page stay unmapped.
    long cursor = PAGE;
    List<ConstantEntry> entries = program.constants();
    for (int index = 0; index < entries.size(); index++) {
      // Each constant is placed at its own alignment. For example, a cursor of 4097 with alignment
      // 8 becomes 4104.
      cursor = align(cursor, entries.get(index).alignment());
      if (constants != null) {
        constants[index] = cursor;
      }
      cursor += entries.get(index).bytes().length;
    }
    // Globals begin on a 16-byte boundary after the last constant.
    cursor = align(cursor);
    List<GlobalInfo> objects = program.globals();
    for (int index = 0; index < objects.size(); index++) {
      cursor = align(cursor, objects.get(index).alignment());
      if (globals != null) {
        globals[index] = cursor;
      }
      cursor += objects.get(index).size();
    }
    return cursor;
  }

  static long align(long value) {
    return align(value, 16);
  }

  private static long align(long value, long alignment) {
    // Rounds up to a multiple of a positive alignment. For example, align(4100, 16) is 4112.
    return (value + alignment - 1) / alignment * alignment;
  }

  public int size() {
    return bytes.length;
  }

  public int dataStart() {
    return PAGE;
  }

  /** The end of static data and of the free bytes above it: the stack's lowest address. */
  public int heapEnd() {
    return stackStart;
  }

  /** The lowest address the stack may reach. */
  public int stackStart() {
    return stackStart;
  }

  /** A copy of {@code [address, address + length)}, which must lie inside the memory. */
  public byte[] copyOut(int address, int length) {
    // Only the array bounds are checked here, not the mapping. A bad range throws
    // IndexOutOfBoundsException, not a VmFault.
    Objects.checkFromIndexSize(address, length, bytes.length);
    return Arrays.copyOfRange(bytes, address, address + length);
  }

  /** Reads {@code width} (1, 2, 4 or 8) bytes, zero-extended. */
  public long load(long address, int width) {
    int at = check(address, width);
    return switch (width) {
      // The masks zero-extend. Without them, a loaded byte, short or int would be sign-extended.
      case 1 -> bytes[at] & 0xFFL;
      case 2 -> (short) SHORT.get(bytes, at) & 0xFFFFL;
      case 4 -> (int) INT.get(bytes, at) & 0xFFFF_FFFFL;
      default -> (long) LONG.get(bytes, at);
    };
  }

  /** Writes the low {@code width} (1, 2, 4 or 8) bytes of {@code value}. */
  public void store(long address, int width, long value) {
    int at = check(address, width);
    switch (width) {
      case 1 -> bytes[at] = (byte) value;
      case 2 -> SHORT.set(bytes, at, (short) value);
      case 4 -> INT.set(bytes, at, (int) value);
      default -> LONG.set(bytes, at, value);
    }
  }

  public byte[] read(long address, int length) {
    int at = check(address, length);
    return Arrays.copyOfRange(bytes, at, at + length);
  }

  public void write(long address, byte[] data) {
    System.arraycopy(data, 0, bytes, check(address, data.length), data.length);
  }

  /** The bytes of the C string at {@code address}, before its NUL. */
  public byte[] cString(long address) {
    int at = check(address, 1);
    int end = at;
    // The scan stops at the end of memory if no NUL is found.
    while (end < bytes.length && bytes[end] != 0) {
      end++;
    }
    // The check also covers the terminator. A string that runs to the end of memory without a NUL
    // faults out of bounds.
    check(address, end - at + 1L);
    return Arrays.copyOfRange(bytes, at, end);
  }

  void copy(long target, long source, int length) {
    // Both ranges are checked before anything moves, so a fault leaves memory unchanged.
    // System.arraycopy copies overlapping ranges correctly.
    System.arraycopy(bytes, check(source, length), bytes, check(target, length), length);
  }

  void fill(long target, byte value, int length) {
    int at = check(target, length);
    Arrays.fill(bytes, at, at + length, value);
  }

  /** The index of {@code [address, address + length)}, or a fault when it is not all mapped. */
  private int check(long address, long length) {
    // A zero-length access never faults, whatever its address.
    if (length == 0) {
      return 0;
    }
    // Written as a subtraction, so a huge address plus length cannot overflow past the check.
    if (address >= PAGE && address <= bytes.length - length) {
      return (int) address;
    }
    String at = "0x" + Long.toHexString(address);
    // Addresses in the null page report a null-pointer access. Negative addresses and addresses
    // past the end report out of bounds.
    throw address >= 0 && address < PAGE ? new VmFault(DiagnosticCode.NULL_POINTER_ACCESS, "address", at)
        : new VmFault(DiagnosticCode.OUT_OF_BOUNDS_ACCESS, "address", at, "size", length);
  }
}
