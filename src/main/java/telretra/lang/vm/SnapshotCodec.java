package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.diag.Severity;
import telretra.lang.source.Span;

/**
 * Binary serialization for the values a VM snapshot is made of: spans,
 * diagnostics, the diagnostic argument model. The codec defines exactly which
 * argument types round-trip: {@link String}, the integral {@link Number}s,
 * {@link Double}, {@link Float} and {@link Boolean}; a {@link Phrase} is
 * written as its id. A `Boolean` never comes back as an `Integer`: each kind
 * keeps its own tag.
 */
final class SnapshotCodec {
  // Fixed ids: these bytes are part of the format.
  private static final byte TAG_STRING = 0;
  /**
   * A Float is written under TAG_DOUBLE and reads back as a Double; there is no separate float
   * tag.
   */
  private static final byte TAG_LONG = 1;
  private static final byte TAG_DOUBLE = 2;
  private static final byte TAG_BOOLEAN = 3;
  /**
   * Integer has its own tag so it reads back as an Integer, not widened to a Long.
   */
  private static final byte TAG_INT = 4;

  private SnapshotCodec() {
  }

  /** Writes a span as source id, start, end. */
  static void writeSpan(Span span, DataOutput out) throws IOException {
    out.writeInt(span.sourceId());
    out.writeInt(span.start());
    out.writeInt(span.end());
  }

  /** Reads a span written by {@link #writeSpan}. */
  static Span readSpan(DataInput in) throws IOException {
    int sourceId = in.readInt();
    int start = in.readInt();
    int end = in.readInt();
    // Only the constructor is guarded: a short read has already thrown its own IOException above.
    try {
      return new Span(sourceId, start, end);
    } catch (IllegalArgumentException e) {
      // Span's precondition reads as a programming error; underneath, this is a
      // corrupt snapshot.
      throw new IOException("Corrupt span: " + e.getMessage());
    }
  }

  /** Reads an int count of at most {@code limit}, rejecting a corrupt one. */
  static int count(DataInput in, int limit) throws IOException {
    int count = in.readInt();
    // A negative or oversized count is rejected before any collection is sized from it.
    if (count < 0 || count > limit) {
      throw new IOException("Corrupt count " + count);
    }
    return count;
  }

  /**
   * Reads an int count whose every element needs at least {@code elementBytes}
   * more bytes, rejecting counts the remaining input cannot back. Grown
   * collections over wire-controlled counts would otherwise preallocate what
   * the bytes do not support, before the per-element reads fail.
   */
  static int sized(DataInputStream in, int elementBytes) throws IOException {
    int count = in.readInt();
    // The multiply is done in long so a large count times the element size cannot overflow past
    // the check. Example: count 1,000,000 with 12-byte elements needs 12,000,000 available bytes.
    // Since available() may report fewer bytes than the stream will still yield, this check can
    // refuse input that would have read fine.
    if (count < 0 || (long) count * elementBytes > in.available()) {
      throw new IOException("Corrupt count " + count + " for the remaining input");
    }
    return count;
  }

  /** Writes a diagnostic: code id, severity, span, and the typed arguments; then its notes. */
  static void writeDiagnostic(Diagnostic diagnostic, DataOutput out) throws IOException {
    out.writeUTF(diagnostic.code().id());
    out.writeUTF(diagnostic.severity().name());
    writeSpan(diagnostic.span(), out);
    writeArguments(diagnostic.arguments(), out);
    // Notes are counted up front so the reader knows how many to read; the read side caps this at
    // 65536.
    out.writeInt(diagnostic.notes().size());
    for (DiagnosticNote note : diagnostic.notes()) {
      out.writeUTF(note.name());
      writeSpan(note.span(), out);
      writeArguments(note.arguments(), out);
    }
  }

  /** Reads a diagnostic written by {@link #writeDiagnostic}. */
  static Diagnostic readDiagnostic(DataInput in) throws IOException {
    DiagnosticCode code = DiagnosticCode.byId(in.readUTF())
        .orElseThrow(() -> new IOException("Unknown diagnostic code in snapshot"));
    Severity severity;
    try {
      severity = Severity.valueOf(in.readUTF());
    } catch (IllegalArgumentException e) {
      throw new IOException("Unknown severity in snapshot");
    }
    Span span = readSpan(in);
    Map<String, Object> arguments = readArguments(in);
    // Same cap as argument counts; a larger note list written here cannot be read back.
    int noteCount = count(in, 65536);
    // The capacity comes from the capped count, so preallocation is bounded at 65536 entries.
    List<DiagnosticNote> notes = new ArrayList<>(noteCount);
    for (int index = 0; index < noteCount; index++) {
      String name = in.readUTF();
      Span noteSpan = readSpan(in);
      notes.add(new DiagnosticNote(name, noteSpan, readArguments(in)));
    }
    return new Diagnostic(code, severity, span, arguments, notes);
  }

  /** Writes diagnostic arguments in their declared order, one tag byte per value. */
  private static void writeArguments(Map<String, Object> arguments, DataOutput out) throws IOException {
    out.writeInt(arguments.size());
    for (Map.Entry<String, Object> argument : arguments.entrySet()) {
      out.writeUTF(argument.getKey());
      // Case order matters: Boolean and Integer must come before Number, or they would match it
      // and lose their tags.
      switch (argument.getValue()) {
        case String text -> {
          out.writeByte(TAG_STRING);
          out.writeUTF(text);
        }
        case Boolean flag -> {
          out.writeByte(TAG_BOOLEAN);
          out.writeBoolean(flag);
        }
        case Integer integer -> {
          out.writeByte(TAG_INT);
          out.writeInt(integer);
        }
        case Float real -> {
          out.writeByte(TAG_DOUBLE);
          out.writeDouble(real);
        }
        case Double real -> {
          out.writeByte(TAG_DOUBLE);
          out.writeDouble(real);
        }
        // Any other integral Number, such as Short, Byte or Long, is widened to a long and reads
        // back as a Long. A non-integral Number here would be truncated by longValue().
        case Number number -> {
          out.writeByte(TAG_LONG);
          out.writeLong(number.longValue());
        }
        // A phrase is written as its id and reads back as a plain string.
        case Phrase phrase -> {
          out.writeByte(TAG_STRING);
          out.writeUTF(phrase.id());
        }
        // A null value fails the switch itself with a NullPointerException, not this IOException.
        default -> throw new IOException("Unsupported diagnostic argument " + argument.getValue().getClass());
      }
    }
  }

  /** Reads diagnostic arguments written by {@link #writeArguments}, keeping their order. */
  private static Map<String, Object> readArguments(DataInput in) throws IOException {
    int count = count(in, 65536);
    // Insertion order keeps the arguments in the order they were written. A repeated name keeps
    // its first position with the last value.
    Map<String, Object> arguments = new LinkedHashMap<>();
    for (int index = 0; index < count; index++) {
      String name = in.readUTF();
      byte tag = in.readByte();
      arguments.put(name, switch (tag) {
        case TAG_STRING -> in.readUTF();
        case TAG_BOOLEAN -> in.readBoolean();
        case TAG_INT -> in.readInt();
        case TAG_LONG -> in.readLong();
        case TAG_DOUBLE -> in.readDouble();
        default -> throw new IOException("Unknown argument tag " + tag);
      });
    }
    return arguments;
  }
}
