package telretra.lang.lower;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ir.IrRelocation;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;

/// Little-endian encoding of statically initialized storage, with its address relocations.
final class StaticData {
  /// The module the relocations refer to by index.
  private final ModuleLowering module;

  /// The raw image of one static initialization with its relocations.
  static final class Image {
    /// The object bytes, zeroed where no write reaches.
    final byte[] bytes;

    /// The slot relocations, one per address constant written.
    final List<IrRelocation> relocations;

    /// Creates the image, snapshotting the relocations.
    ///
    /// @param bytes the object bytes
    /// @param relocations the slot relocations
    Image(byte[] bytes, List<IrRelocation> relocations) {
      this.bytes = bytes;
      this.relocations = List.copyOf(relocations);
    }
  }

  /// Creates a static data encoder.
  ///
  /// @param module the module the relocations refer to
  StaticData(ModuleLowering module) {
    this.module = module;
  }

  /// Encodes an initialization into bytes and slot relocations.
  ///
  /// @param initialization the analyzed initialization to encode
  /// @return its byte image
  Image encode(Initialization initialization) {
    // The buffer starts all zero, so any byte no write covers stays zero; toIntExact throws rather
    // than wrapping when the size exceeds an int.
    var bytes = new byte[Math.toIntExact(initialization.size())];
    var relocations = new ArrayList<IrRelocation>();
    for (InitialWrite write : initialization.writes()) {
      // Offsets and sizes beyond int range throw here instead of indexing a truncated position.
      var offset = Math.toIntExact(write.offset());
      switch (write.value()) {
        case InitialValue.StringValue string -> encodeString(bytes, offset, string);
        case InitialValue.ExpressionValue expression -> {
          var constant = expression.constant();
          if (constant == null) {
            throw new IllegalStateException("Static initializer without a constant at offset " + offset);
          }
          // The written width comes from the write, not the constant, so a value wider than its
          // slot is truncated to its low bytes.
          encodeConstant(bytes, offset, Math.toIntExact(write.size()), constant,
              expression.expression().span(), relocations);
        }
      }
    }
    return new Image(bytes, relocations);
  }

  /// Writes a string-literal initializer's copied units at their unit size.
  ///
  /// @param bytes the bytes to write into
  /// @param offset the byte offset of the initialized object
  /// @param string the string-literal initializer
  static void encodeString(byte[] bytes, int offset, InitialValue.StringValue string) {
    var units = string.literal().codeUnits();
    var unitSize = unitSize(string.literal().prefix());
    // Only the copied units are written; a literal longer than its array is cut, and a shorter one
    // leaves the tail zero.
    for (var index = 0; index < string.copiedUnits(); index++) {
      putLittleEndian(bytes, offset + index * unitSize, units[index], unitSize);
    }
  }

  /// The byte width of one string literal code unit under its encoding prefix.
  ///
  /// @param prefix the literal's encoding prefix
  /// @return the unit width in bytes
  static int unitSize(EncodingPrefix prefix) {
    if (prefix.isByteEncoded()) {
      return 1;
    }
    // Any prefix that is neither byte encoded nor UTF-16 is treated as four-byte units.
    return prefix == EncodingPrefix.UTF16 ? 2 : 4;
  }

  /// Writes one constant at its value size, binding an address constant to a slot relocation.
  ///
  /// @param bytes the bytes to write into
  /// @param offset the byte offset of the written object
  /// @param size the written object's byte width
  /// @param constant the constant value to write
  /// @param span the source span of the written expression
  /// @param relocations the relocation list to append an address relocation to
  private void encodeConstant(
      byte[] bytes, int offset, int size, ConstantValue constant, Span span, List<IrRelocation> relocations) {
    switch (constant) {
      // A 16-byte integer takes its high eight bytes from the bits above 64.
      case IntegerValue integer -> {
        putLittleEndian(bytes, offset, integer.longValue(), Math.min(size, 8));
        putLittleEndian(bytes, offset + 8, integer.value().shiftRight(64).longValue(), size - 8);
      }
      case FloatingValue floating -> {
        CType type = floating.type().unqualified();
        // A float constant must be narrowed before taking its bits; writing the double's bits into
        // a four-byte slot would store the wrong pattern.
        var single = type instanceof FloatingType f && f.kind() == FloatingType.FloatingKind.FLOAT;
        // The mask keeps the int bits from sign-extending into the long, so the high bytes stay
        // zero if size exceeds four.
        var raw = single
            ? Float.floatToRawIntBits((float) floating.value()) & 0xffff_ffffL
            : Double.doubleToRawLongBits(floating.value());
        putLittleEndian(bytes, offset, raw, size);
      }
      case NullPointerValue _ -> putLittleEndian(bytes, offset, 0L, size);
      // Address constants leave their bytes zero; only the relocation records what fills the slot,
      // together with its added byte offset.
      case AddressValue address -> relocations.add(relocation(offset, address, span));
    }
  }

  /// Binds an address constant to the module index its relocation refers to.
  ///
  /// @param offset the byte offset of the written address
  /// @param address the address constant to bind
  /// @param span the source span of the written expression
  /// @return the relocation node
  private IrRelocation relocation(int offset, AddressValue address, Span span) {
    return switch (address.kind()) {
      case GLOBAL -> new IrRelocation(offset, IrRelocation.Kind.GLOBAL,
          module.globalIndex((VariableSymbol) requireSymbol(address)), address.offset());
      case STRING_CONSTANT -> new IrRelocation(offset, IrRelocation.Kind.STRING,
          address.stringConstantIndex(), address.offset());
      case FUNCTION -> new IrRelocation(offset, IrRelocation.Kind.FUNCTION,
          module.functionAddressIndex((FunctionSymbol) requireSymbol(address), span), address.offset());
    };
  }

  /// Returns an address constant's symbol, which must be present for its kind.
  ///
  /// @param address the address constant
  /// @return its symbol
  private static Symbol requireSymbol(AddressValue address) {
    var symbol = address.symbol();
    if (symbol == null) {
      throw new IllegalStateException("Address constant without a symbol: " + address);
    }
    return symbol;
  }

  /// Writes `value`'s low `size` bytes little-endian at `offset`; bytes past the eighth are zero
  /// (a 16-byte `long double` holds a `double`).
  ///
  /// @param bytes the bytes to write into
  /// @param offset the byte offset of the written object
  /// @param value the value to write
  /// @param size the written width in bytes
  static void putLittleEndian(byte[] bytes, int offset, long value, int size) {
    for (var index = 0; index < size; index++) {
      // Unsigned shift of byte index times eight picks each byte from lowest to highest; for value
      // 0x0102 and size 2 the bytes are 0x02, 0x01.
      bytes[offset + index] = index < 8 ? (byte) (value >>> (8 * index)) : 0;
    }
  }
}
