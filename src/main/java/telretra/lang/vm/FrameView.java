package telretra.lang.vm;

import java.util.List;

import telretra.lang.source.Span;

/**
 * A read-only view of one call frame.
 *
 * @param function     the function index
 * @param pc           the absolute pc: the running instruction, or the call a caller waits on
 * @param span         the source span at {@code pc}
 * @param framePointer the address of the frame's first byte
 * @param locals       the named locals and parameters visible at {@code pc}
 */
public record FrameView(int function, int pc, Span span, int framePointer, List<Local> locals) {
  public FrameView {
    // The copy keeps a later change to the caller's list from altering the view.
    locals = List.copyOf(locals);
  }

  /**
   * A local's value as the machine holds it.
   *
   * @param bytes     its little-endian bytes: a register's eight, or the frame slot's
   * @param truncated whether the slot is longer than {@code bytes}
   */
  public record Local(String name, String typeSpelling, Span declaration, byte[] bytes, boolean truncated) {
    public Local {
      // The array is cloned on the way in and on the way out, because a record would otherwise
      // share its mutable bytes with every caller.
      bytes = bytes.clone();
    }

    @Override
    public byte[] bytes() {
      return bytes.clone();
    }
  }
}
