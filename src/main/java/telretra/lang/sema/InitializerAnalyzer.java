package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.IntegerType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Objects and initializers.
 *
 * <p>Walks a braced initializer with a stack of {@link Cursor}s: each nesting level keeps its own
 * current-object position, brace elision reuses {@link Cursor#consume} to feed scalars to an inner
 * object, and designated initializers re-seek the current object through the designator path.
 *
 * <p>Every initialized leaf is recorded in a {@link Writes} accumulator, ordered by bit position. A
 * later write that overlaps an earlier one replaces it; a designated write that overlaps an earlier
 * write is reported as an overridden initializer.
 */
final class InitializerAnalyzer {
  private final Analysis analysis;
  private final DataLayout layout;

  /**
   * The position an initializer writes to.
   *
   * @param type the object's type
   * @param offset the object's byte offset within its storage
   * @param bitOffset the bit offset within the byte at {@code offset}, zero unless a bit-field
   * @param bitWidth the bit-field width in bits, zero for an ordinary object
   */
  private record Target(CType type, long offset, int bitOffset, int bitWidth) {
    static Target of(CType type, long offset) {
      return new Target(type, offset, 0, 0);
    }
  }

  /**
   * The flattened write list for one initialization plus the nesting depth of overriding
   * designated writes, which keeps the override warning from firing again inside them.
   */
  private static final class Writes {
    private final TreeMap<Long, InitialWrite> writes = new TreeMap<>();
    final boolean constant;
    final boolean constexpr;
    int suppressOverride;

    Writes(boolean constant, boolean constexpr) {
      this.constant = constant;
      this.constexpr = constexpr;
    }

    /** Adds a later write, dropping every earlier write that overlaps its bit range. */
    void add(InitialWrite write) {
      long startBit = startBit(write);
      long endBit = endBit(write);

      // The kept writes don't overlap each other, so only the greatest write starting before the
      // new one can reach into it from the left.
      var prev = writes.lowerEntry(startBit);
      if (prev != null && endBit(prev.getValue()) > startBit) {
        // The previous write spans the start of the new write; remove it wholly.
        writes.remove(prev.getKey());
      }

      // Remove every write starting inside [startBit, endBit).
      writes.subMap(startBit, true, endBit, false).clear();

      writes.put(startBit, write);
    }

    /** Whether any previously-added write intersects the bit range {@code [startBit, endBit)}. */
    boolean anyWithin(long startBit, long endBit) {
      var prev = writes.lowerEntry(startBit);
      if (prev != null && endBit(prev.getValue()) > startBit) {
        return true;
      }
      return !writes.subMap(startBit, true, endBit, false).isEmpty();
    }

    /** The recorded writes in bit-position order. */
    List<InitialWrite> sorted() {
      return new ArrayList<>(writes.values());
    }

    private static long startBit(InitialWrite write) {
      return write.offset() * DataLayout.CHAR_BIT + write.bitOffset();
    }

    private static long endBit(InitialWrite write) {
      // A bit-field ends after its width; any other object ends at the byte boundary after its
      // size. For example, offset 2 and size 4 end at bit 48.
      return write.isBitField()
          ? startBit(write) + write.bitWidth()
          : (write.offset() + write.size()) * DataLayout.CHAR_BIT;
    }
  }

  InitializerAnalyzer(Analysis analysis) {
    this.analysis = analysis;
    this.layout = analysis.layout;
  }

  /**
   * Analyzes an object's initializer, resolving an array type of unknown length from the
   * initializer.
   *
   * @param type the object's type
   * @param initializer the initializer
   * @param requireConstant whether the initializer must be constant (a static-storage object)
   * @param constexpr whether the object is {@code constexpr}
   * @param span the object's span, for diagnostics
   * @return the completed type and static-initializer entries
   */
  Initialization analyze(
      CType type, Initializer initializer, boolean requireConstant, boolean constexpr, Span span) {
    var accumulator = new Writes(requireConstant, constexpr);

    boolean wasBraceForm = initializer instanceof BracedInitializer;

    CType completedType;
    if ((!type.isComplete() && !type.isArray()) || type.isFunction()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
      skip(initializer);
      // INT stands in for the unusable type, so size and layout can still be computed without
      // cascading errors.
      completedType = IntegerType.INT;
    } else if (Conversions.isVariablyModified(type)) {
      // No initializer is allowed for a variably modified object type.
      skip(initializer);
      completedType = IntegerType.INT;
    } else {
      completedType = initialize(accumulator, Target.of(type, 0), initializer);
    }

    // An array whose length the initializer didn't determine is reported and given length one.
    if (completedType instanceof ArrayType array && !array.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
      completedType = ArrayType.of(array.element(), 1);
    }

    long size = layout.sizeOf(completedType);
    // A braced initializer, even for automatic storage, and a static object zero the whole object
    // before the writes.
    boolean zeroFilled = wasBraceForm || requireConstant;
    return new Initialization(completedType, size, zeroFilled, accumulator.sorted());
  }

  /** Initializes the object at {@code target} from {@code initializer}. */
  private CType initialize(Writes accumulator, Target target, Initializer initializer) {
    return switch (initializer) {
      case BracedInitializer braced -> bracedInitializer(accumulator, target, braced);
      case ExpressionInitializer expressionInitializer -> expressionInitializer(
          accumulator, target, expressionInitializer.expression());
    };
  }

  /**
   * Initializes an object from one non-braced expression: a string literal for a character array,
   * or a direct expression value otherwise. The expression's constness is captured from
   * {@link ExpressionAnalyzer#assignChecked}, and the write replaces whatever was recorded for the
   * same position.
   */
  private CType expressionInitializer(Writes accumulator, Target target, Expression expression) {
    CType contextType = target.type();
    if (contextType instanceof ArrayType array) {
      StringLiteral string = stringLiteral(expression);
      if (string != null && isCharacterArray(array, string)) {
        return stringInitializer(accumulator, array, string, expression, target.offset());
      }
      analysis.expressions.value(expression); // diagnose the unusable initializer
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          expression.span(),
          "context",
          Phrase.INITIALIZER,
          "expected",
          Phrase.BRACED_INITIALIZER,
          "actual",
          Analysis.spell(analysis.infoOf(expression).type()),
          "type",
          Analysis.spell(contextType));
      // An unknown-length array given a bad initializer becomes length one, so analysis continues
      // with a complete type.
      return array.isComplete() ? contextType : ArrayType.of(array.element(), 1);
    }
    if (!contextType.isComplete() || contextType.isFunction()) {
      // An incomplete or function type takes no value; only the expression's uses are analyzed.
      analysis.expressions.value(expression); // diagnose the unusable initializer
      return contextType;
    }

    var assigned = analysis.expressions.assignChecked(contextType, expression, Phrase.INITIALIZER);
    var constantValue = assigned.constant();
    // A static-storage object needs a constant value. A constexpr object's constant value is then
    // checked for representability. An invalid assignment has already been reported, so neither
    // check runs for it.
    if (accumulator.constant && assigned.valid() && constantValue == null) {
      analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
    } else if (accumulator.constexpr && assigned.valid() && constantValue != null) {
      checkConstexprValue(contextType, expression);
    }
    accumulator.add(
        new InitialWrite(
            target.offset(),
            contextType.unqualified(),
            layout.sizeOf(contextType),
            target.bitOffset(),
            target.bitWidth(),
            new InitialValue.ExpressionValue(expression, constantValue)));
    return contextType;
  }

  /**
   * Checks that a {@code constexpr} initializer's constant value can be represented in the
   * object's type:
   *
   * <ul>
   *   <li>A pointer target accepts only a null pointer constant ({@link NullPointerValue}, or an
   *       integer constant whose value is zero).
   *   <li>An integer target rejects a floating constant and an integer constant outside the value
   *       set of the target type, {@code bool} included.
   *   <li>A floating target rejects a value that changes when rounded to the target type.
   * </ul>
   */
  private void checkConstexprValue(CType target, Expression expression) {
    var ct = target.unqualified();
    ExpressionInfo info = analysis.infoOf(expression);
    var value = info.constant();
    if (value == null) {
      return;
    }
    if (ct.isPointer()) {
      if (value instanceof NullPointerValue
          || (value instanceof IntegerValue iv && iv.isZero())) {
        return; // a null pointer constant is representable at any pointer type
      }
      reportConstexpr(
          expression, Phrase.NULL_POINTER_CONSTANT, Analysis.spell(info.type()));
      return;
    }
    if (ct.isInteger()) {
      if (value instanceof FloatingValue) {
        reportConstexpr(
            expression, Phrase.INTEGER_CONSTANT_EXPRESSION, Analysis.spell(info.type()));
        return;
      }
      // The value must lie in the value set of the target type; for bool that is only 0 and 1.
      if (value instanceof IntegerValue iv && !representable(iv.value(), ct)) {
        reportConstexpr(
            expression, Phrase.VALUE_REPRESENTABLE_IN, iv.value().toString(), "type", Analysis.spell(ct));
      }
      return;
    }
    if (ct.isFloating() && value instanceof FloatingValue fv) {
      double val = fv.value();
      // Round val to the target type; `compare` tells -0.0 from 0.0 and matches NaN with itself.
      var rt = analysis.constants.floating(val, ct);
      // Double.compare is used here because == would treat -0.0 and 0.0 as equal and NaN as
      // unequal to itself.
      boolean representable = Double.compare(rt.value(), val) == 0;
      if (!representable) {
        reportConstexpr(
            expression, Phrase.VALUE_REPRESENTABLE_IN, fv.spelling(), "type", Analysis.spell(ct));
      }
    }
  }

  private void reportConstexpr(
      Expression expression, Phrase expected, String actual, Object... extra) {
    List<Object> args = new ArrayList<>();
    Collections.addAll(
        args,
        "context",
        Phrase.CONSTEXPR_INITIALIZER,
        "expected",
        expected,
        "actual",
        actual);
    Collections.addAll(args, extra);
    analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), args.toArray());
  }

  /**
   * Whether {@code value} fits {@code target}; a {@code bool} target accepts only {@code 0} and
   * {@code 1}.
   */
  private boolean representable(BigInteger value, CType target) {
    if (target instanceof IntegerType i && i.isBool()) {
      // A bool constexpr target accepts only 0 and 1, although a conversion to bool would accept
      // any value.
      return value.signum() == 0 || value.equals(BigInteger.ONE);
    }
    return analysis.constants.fits(value, target);
  }

  /** The string literal an expression initializes from, seeing through grouping. */
  private static @Nullable StringLiteral stringLiteral(Expression expression) {
    return switch (expression) {
      case StringLiteral literal -> literal;
      case ParenthesizedExpression group -> stringLiteral(group.expression());
      default -> null;
    };
  }

  /** Whether {@code literal} can initialize {@code array}. */
  private boolean isCharacterArray(ArrayType array, StringLiteral literal) {
    var literalType = (ArrayType) analysis.expressions.analyze(literal).type();
    var element = array.element().unqualified();
    if (element instanceof IntegerType elementType) {
      // A literal of a character kind may initialize an array of any character kind. A wide
      // literal needs exactly the same element type.
      if (ExpressionAnalyzer.isCharacterKind(((IntegerType) literalType.element()).kind())) {
        return ExpressionAnalyzer.isCharacterKind(elementType.kind());
      }
      return element.equals(literalType.element());
    }
    return false;
  }

  /**
   * Initializes a character array from a string literal at byte {@code offset}, returning the (now
   * complete) type. The {@code literalNode} is the unwrapped {@link StringLiteral}; {@code
   * expression} is the (possibly parenthesized) initializer whose own type is recorded as well.
   *
   * <p>The bytes come from the interned {@link telretra.lang.lex.StringLiteral StringLiteral}, which
   * {@code InitialValue.StringValue} carries along with the number of elements copied. The
   * literal's terminating null is dropped when the array has no room for it.
   */
  private CType stringInitializer(
      Writes accumulator, ArrayType array, StringLiteral literalNode, Expression expression, long offset) {
    ExpressionInfo info = analysis.expressions.analyze(literalNode);
    // Record the literal's own type as its converted type, so it stays an array.
    analysis.recordConverted(literalNode, info.type());
    // If the literal carries grouping parens, record the same type for the parenthesized node.
    if (expression instanceof ParenthesizedExpression) {
      analysis.expressions.analyze(expression);
      analysis.recordConverted(expression, info.type());
    }
    // A literal without a recorded index falls back to the first interned string.
    Integer idx = analysis.tables.stringIndices.get(literalNode);
    var literal =
        analysis.tables.stringConstants.get(idx == null ? 0 : idx);
    long size = literal.length();
    ArrayType ct = array;
    // Length -1 marks an unknown length, which takes the literal's full length, null included:
    // "ab" gives char[3].
    if (array.length() == -1) {
      ct = ArrayType.of(array.element(), size);
    }
    // The copied count is capped at the array length, so char s[3] = "abc" copies 3 of the 4
    // elements and drops the terminating null without a diagnostic.
    long n = Math.min(size, ct.length());
    // Only characters that do not fit, besides the null, count as excess: "abcd" for char[3]
    // reports 4 against 3.
    if ((size - 1) > ct.length()) {
      analysis.report(
          DiagnosticCode.EXCESS_INITIALIZERS,
          expression.span(),
          "expected",
          ct.length(),
          "actual",
          size - 1);
    }
    accumulator.add(
        new InitialWrite(
            offset, ct, layout.sizeOf(ct), 0, 0, new InitialValue.StringValue(literal, n)));
    return ct;
  }

  /** Initializes the object at {@code target} from a braced initializer. */
  private CType bracedInitializer(Writes accumulator, Target target, BracedInitializer initializer) {
    List<InitializerListEntry> entries = initializer.entries();
    CType type = target.type();

    // A braced string initializes a char array.
    Expression string = type instanceof ArrayType array ? bracedString(array, entries) : null;
    if (string != null) {
      CType completed = expressionInitializer(accumulator, target, string);
      // A braced string takes only one entry. Any later entries are reported once and analyzed
      // only for their uses.
      if (entries.size() > 1) {
        analysis.report(
            DiagnosticCode.EXCESS_INITIALIZERS,
            entries.get(1).span(),
            "expected", 1,
            "actual", entries.size());
        skip(entries.subList(1, entries.size()));
      }
      return completed;
    }
    // An incomplete array still goes through the cursor, because its length comes from the
    // entries. Other incomplete aggregates are rejected.
    if (type.isArray() || type.isRecord()) {
      if (!type.isComplete() && !type.isArray()) {
        analysis.report(DiagnosticCode.INCOMPLETE_TYPE, initializer.span(), "type", Analysis.spell(type));
        skip(entries);
        return type;
      }
      // An aggregate: drive the full state machine.
      var cursor = new Cursor(accumulator, type, target.offset(), true);
      for (int i = 0; i < entries.size(); ) {
        i = cursor.consume(entries, i);
      }
      return cursor.completedType(initializer.span());
    }
    if (entries.isEmpty()) {
      return type;
    }

    // A scalar in braces takes its first entry.
    InitializerListEntry entry = entries.getFirst();
    Designation designation = entry.designation();
    if (designation != null) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          designation.span(),
          "context",
          Phrase.DESIGNATOR,
          "expected",
          Phrase.ARRAY_STRUCT_OR_UNION,
          "actual",
          Analysis.spell(type));
      skipDesignation(designation);
    }
    initialize(accumulator, target, entry.initializer());
    if (entries.size() > 1) {
      analysis.report(
          DiagnosticCode.EXCESS_INITIALIZERS,
          entries.get(1).span(),
          "expected", 1,
          "actual", entries.size());
      skip(entries.subList(1, entries.size()));
    }
    return type;
  }

  /** The single string literal a braced char-array initializer holds, or {@code null}. */
  private @Nullable Expression bracedString(ArrayType array, List<InitializerListEntry> entries) {
    // A designated first entry rules out the braced-string form, so {[0] = "x"} is treated as an
    // ordinary element list.
    if (entries.isEmpty() || entries.getFirst().designation() != null) {
      return null;
    }
    if (entries.getFirst().initializer() instanceof ExpressionInitializer expressionInitializer) {
      var string = stringLiteral(expressionInitializer.expression());
      return string != null && isCharacterArray(array, string) ? expressionInitializer.expression() : null;
    }
    return null;
  }

  /** Analyzes uses of initializer entries without materializing their values. */
  private void skip(List<InitializerListEntry> entries) {
    for (InitializerListEntry entry : entries) {
      skipDesignation(entry.designation());
      skip(entry.initializer());
    }
  }

  /** Analyzes uses of array subscripts in a discarded designator. */
  private void skipDesignation(@Nullable Designation designation) {
    if (designation == null) {
      return;
    }
    for (Designator designator : designation.designators()) {
      if (designator instanceof ArrayDesignator array) {
        analysis.expressions.value(array.index());
      }
    }
  }

  /** Analyzes uses within a discarded initializer without type-completing it. */
  private void skip(Initializer initializer) {
    switch (initializer) {
      case BracedInitializer braced -> skip(braced.entries());
      case ExpressionInitializer expression -> analysis.expressions.value(expression.expression());
    }
  }

  /**
   * The current-object state machine for one nesting level.
   *
   * <p>A cursor models a single object of {@code type} at byte {@code base}: an array, structure,
   * or union mid-fill. For an array of unknown length (length -1) the cursor tracks the length the
   * initializer reaches in {@link #discoveredLength}. The {@code braced} flag tells a level opened
   * by its own braces from one entered by brace elision: only a braced level takes designations
   * and excess entries; an elided level hands them back to its parent.
   */
  private final class Cursor {
    private final Writes writes;
    private final CType type;
    private final long base;
    private final boolean braced;

    /** Field layout for a record {@code type}, or {@code null} for any other type. */
    private final DataLayout.@Nullable RecordLayout recordLayout;

    /** The array type, or {@code null} for any other type. */
    private final @Nullable ArrayType array;

    /** The current-object position: a member index for a record, an element for an array. */
    private long index;

    /** The length an unknown-length array reaches from the initializers seen so far. */
    private long discoveredLength;

    /** Whether the excess-initializer warning has fired (once per list). */
    private boolean excessReported;

    /** Whether a union member has been filled (a union initializer fills one member). */
    private boolean unionFilled;

    Cursor(Writes writes, CType type, long base, boolean braced) {
      this.writes = writes;
      this.type = type;
      this.base = base;
      this.braced = braced;
      var tag = Conversions.recordTag(type);
      this.recordLayout = tag == null ? null : layout.layoutOf(tag);
      this.array = type instanceof ArrayType a ? a : null;
    }

    /** The number of members a record subobject has (0 for a non-record). */
    private int memberCount() {
      return recordLayout == null ? 0 : recordLayout.members().size();
    }

    /** Whether the array's length is fixed. */
    private boolean arrayLengthKnown() {
      return array != null && array.length() != -1;
    }

    /**
     * The array type with its length determined by this cursor, or {@code type} unchanged.
     *
     * @param span the initializer span, for a bounded-array cap
     */
    CType completedType(Span span) {
      // Only an array of unknown length takes its length from the initializer.
      if (array != null && !arrayLengthKnown() && discoveredLength > 0) {
        return analysis.types.boundedArray(array.element(), BigInteger.valueOf(discoveredLength), span);
      }
      return type;
    }

    /**
     * Whether the object is already completely initialized.
     *
     * <p>An array of known length is full once every element is consumed; an array of unknown
     * length is never full. A union is full once one member has been filled; a structure once
     * every member has been.
     */
    private boolean isFull() {
      if (array != null) {
        // An array of unknown length is never full, so positional entries keep extending it.
        return arrayLengthKnown() && index >= array.length();
      }
      if (type instanceof UnionType) {
        // A union is full after one member, so a second positional entry counts as excess or, when
        // elided, is handed back.
        return unionFilled;
      }
      return index >= memberCount();
    }

    /**
     * Consumes the initializer list entry at {@code startIndex}, returning the next unconsumed
     * index, or -1 when an elided level hands the entry back to its parent.
     */
    int consume(List<InitializerListEntry> entries, int startIndex) {
      InitializerListEntry entry = entries.get(startIndex);
      if (entry.designation() != null) {
        // A designation ends an elided level; the braced level resolves it.
        if (!braced) { return -1; }
        return designated(entries, startIndex);
      }
      if (isFull()) {
        // Excess: an elided level hands it back; a braced list warns once and skips it.
        if (!braced) { return -1; }
        if (!excessReported) {
          excessReported = true;
          analysis.report(
              DiagnosticCode.EXCESS_INITIALIZERS,
              entry.span(),
              "expected", array != null ? array.length() : (long) memberCount(),
              "actual", array != null ? countPositional(entries, startIndex) : (long) (memberCount() + 1));
        }
        InitializerAnalyzer.this.skip(entry.initializer());
        return startIndex + 1;
      }
      var target = current();
      if (target == null) {
        // No position to initialize here: analyze the entry's uses and move on.
        InitializerAnalyzer.this.skip(entry.initializer());
        advance();
        return startIndex + 1;
      }
      int next = fill(entries, startIndex, target);
      advance();
      return next;
    }

    /**
     * The positional count the excess-initializer warning reports: consumed so far plus the
     * following positional entries.
     */
    private long countPositional(List<InitializerListEntry> entries, int startIndex) {
      long total = index;
      for (int i = startIndex; i < entries.size() && entries.get(i).designation() == null; i++) {
        total++;
      }
      return total;
    }

    /**
     * Fills the object at {@code target}, which is either a scalar or a sub-aggregate. Without its
     * own braces a sub-aggregate consumes several consecutive entries (brace elision) until it is
     * full; a braced sub-initializer initializes the object by itself.
     */
    private int fill(List<InitializerListEntry> entries, int startIndex, Target target) {
      Initializer first = entries.get(startIndex).initializer();
      CType targetType = target.type();

      if (first instanceof BracedInitializer) {
        initialize(writes, target, first);
        return startIndex + 1;
      }

      Expression expression = ((ExpressionInitializer) first).expression();
      if (!targetType.isArray() && !targetType.isRecord()) {
        expressionInitializer(writes, target, expression);
        return startIndex + 1;
      }

      var string = stringLiteral(expression);
      // A string literal initializes a character subarray directly and does not begin brace
      // elision over its characters.
      if (targetType instanceof ArrayType array && string != null && isCharacterArray(array, string)) {
        expressionInitializer(writes, target, expression);
        return startIndex + 1;
      }

      // A record target can take a structure value of a compatible type directly; `valueType`
      // applies the value conversions first, so a qualified operand copies like any other.
      if (targetType.isRecord()) {
        var info = analysis.expressions.analyze(expression);
        // A compatible structure expression initializes the whole member. Brace elision is used
        // only when the value is not of that type.
        if (Conversions.valueType(info.type()).isCompatibleWith(targetType.unqualified())) {
          expressionInitializer(writes, target, expression);
          return startIndex + 1;
        }
      }

      // Brace elision: a nested sub-aggregate consumes the following entries until it is full or
      // hands an entry back.
      var nested = new Cursor(writes, targetType, target.offset(), false);
      int consumed = startIndex;
      // The nested cursor is unbraced, so it hands back a designation or an excess entry instead
      // of swallowing it.
      while (consumed < entries.size() && !nested.isFull()) {
        int next = nested.consume(entries, consumed);
        if (next < 0) {
          break;
        }
        consumed = next;
      }
      // Nothing consumed: skip the entry so the walk still advances.
      if (consumed == startIndex) {
        InitializerAnalyzer.this.skip(entries.get(startIndex).initializer());
        return startIndex + 1;
      }
      return consumed;
    }

    /**
     * Initializes the designated object. Every level walked on the way becomes a cursor in the
     * chain; they are advanced only after the value is initialized. The remaining entries are then
     * fed into the inner levels, innermost first, for brace elision.
     */
    private int designated(List<InitializerListEntry> entries, int designatedIndex) {
      InitializerListEntry entry = entries.get(designatedIndex);
      Designation designation = entry.designation();
      if (designation == null) {
        // Callers only pass designated entries.
        return designatedIndex;
      }
      var levels = new ArrayList<Cursor>();
      var target = resolve(designation.designators(), 0, this.type, this.base, this, levels);
      if (target == null) {
        InitializerAnalyzer.this.skipDesignation(designation);
        InitializerAnalyzer.this.skip(entry.initializer());
        return designatedIndex + 1;
      }

      // Report a write over already-initialized bits once, at the outermost overriding
      // designation; the counter silences the report for writes nested inside it.
      long startBit = target.offset() * DataLayout.CHAR_BIT + target.bitOffset();
      long endBit = target.bitWidth() > 0
          ? startBit + target.bitWidth()
          : (target.offset() + InitializerAnalyzer.this.layout.sizeOf(target.type())) * DataLayout.CHAR_BIT;
      // A zero-width target, for example a zero-size type, is never counted as an override.
      boolean overridden = endBit > startBit && writes.anyWithin(startBit, endBit);
      // The warning fires only at the outermost overriding designation. Nested designated writes
      // inside its braced initializer see a nonzero counter and stay silent.
      if (overridden && writes.suppressOverride == 0) {
        InitializerAnalyzer.this.analysis.report(
            DiagnosticCode.OVERRIDDEN_INITIALIZER,
            designation.span(),
            "designator",
            spell(designation.designators()));
      }
      if (overridden) {
        writes.suppressOverride++;
      }
      InitializerAnalyzer.this.initialize(writes, target, entry.initializer());
      // The counter is decremented after initialization, so it goes back to its earlier value.
      // This keeps the suppression from leaking into later sibling entries.
      if (overridden) {
        writes.suppressOverride--;
      }

      // Advance every level now that the value is in place.
      for (var level : levels) {
        level.advance();
      }

      int nextIndex = designatedIndex + 1;
      // Feed the following entries into the inner levels so positional entries continue after
      // the designated object.
      for (int i = levels.size() - 1; i >= 1; i--) {
        var inner = levels.get(i);
        while (nextIndex < entries.size() && !inner.isFull()) {
          int next = inner.consume(entries, nextIndex);
          // A designation or an excess entry ends the elided levels, and that entry is left for
          // this braced cursor's caller.
          if (next < 0) {
            return nextIndex;
          }
          nextIndex = next;
        }
      }
      return nextIndex;
    }

    /** Spells a designator list in the diagnostic form ({@code .x[i]}, {@code ?} for a non-constant index). */
    private String spell(List<Designator> designators) {
      StringBuilder builder = new StringBuilder();
      for (Designator d : designators) {
        switch (d) {
          case MemberDesignator member -> builder.append('.').append(member.member().name());
          case ArrayDesignator array -> builder
              .append('[')
              .append(
                  analysis.infoOf(array.index()).constant() instanceof IntegerValue iv
                      ? iv.value().toString()
                      : "?")
              .append(']');
        }
      }
      return builder.toString();
    }

    /**
     * Walks the designators to the designated object, adding each level to {@code chain}. The
     * outermost level is this cursor itself; deeper levels are fresh {@link Cursor}s. Returns the
     * final target, or {@code null} if a designator is invalid.
     */
    private @Nullable Target resolve(
        List<Designator> designators, int i, CType type, long base, Cursor level, List<Cursor> chain) {
      chain.add(level);
      var designator = designators.get(i);
      Target current =
          switch (designator) {
            case ArrayDesignator array -> arrayDesignator(array, type, base, level);
            case MemberDesignator member -> memberDesignator(member, type, base, level);
          };
      if (current == null) {
        return null;
      }
      if (i + 1 < designators.size()) {
        // A further designator needs an array, structure or union to apply to.
        if (!current.type().isArray() && !current.type().isRecord()) {
          analysis.report(
              DiagnosticCode.TYPE_MISMATCH,
              designators.get(i + 1).span(),
              "context",
              Phrase.DESIGNATOR,
              "expected",
              Phrase.ARRAY_STRUCT_OR_UNION,
              "actual",
              Analysis.spell(current.type()));
          return null;
        }
        // Each deeper level gets an unbraced cursor of its own, so designated can later feed
        // positional entries into it.
        var deeper = new Cursor(writes, current.type(), current.offset(), false);
        return resolve(designators, i + 1, current.type(), current.offset(), deeper, chain);
      }
      return current;
    }

    private @Nullable Target arrayDesignator(
        ArrayDesignator array, CType type, long base, Cursor level) {
      if (!(type instanceof ArrayType arrayType)) {
        analysis.report(
            DiagnosticCode.TYPE_MISMATCH,
            array.span(),
            "context",
            Phrase.DESIGNATOR,
            "expected",
            Phrase.ARRAY,
            "actual",
            Analysis.spell(type));
        analysis.expressions.integerConstant(array.index()); // still analyze the index
        return null;
      }
      IntegerValue constant = analysis.expressions.integerConstant(array.index());
      if (constant == null) {
        return null;
      }
      boolean designatedLengthKnown = arrayType.length() != -1;
      // For an array of unknown length the designator implies a length of index + 1; an
      // oversized length is diagnosed through the bounded-array check.
      if (!designatedLengthKnown && constant.value().signum() >= 0) {
        var proposed = constant.value().add(BigInteger.ONE);
        // A value of 62 or more bits would overflow once multiplied by the element size or
        // converted to long, so it goes straight to the bounded-array check, which reports it; the
        // designator then resolves to nothing.
        if (constant.value().bitLength() >= 62
            || !layout.fitsObjectSize(arrayType.element(), proposed.longValue())) {
          analysis.types.boundedArray(arrayType.element(), proposed, array.span());
          return null;
        }
      }
      // An index too wide for a long becomes -1, which the next check reports as excess, so the
      // product index * elementSize below stays within range.
      long index = constant.value().bitLength() < 62 ? constant.longValue() : -1L;
      // For a known length n, a designator of exactly n is already out of range: with int a[3],
      // [3] reports expected 3, actual 3.
      if (index < 0 || (designatedLengthKnown && index >= arrayType.length())) {
        analysis.report(
            DiagnosticCode.EXCESS_INITIALIZERS,
            array.span(),
            "expected",
            designatedLengthKnown ? arrayType.length() : 0L,
            "actual",
            constant.value());
        return null;
      }
      // The cursor moves to the designated element, so positional entries after it continue at
      // index + 1; for example, {[4] = 1, 2} writes element 5.
      level.index = index;
      // An array of unknown length grows to at least index + 1.
      if (!designatedLengthKnown) {
        // Math.max keeps a larger length from an earlier entry: {[9] = 0, [2] = 1} still gives
        // length 10.
        level.discoveredLength = Math.max(level.discoveredLength, index + 1);
      }
      long elementSize = layout.sizeOf(arrayType.element());
      return Target.of(arrayType.element(), base + index * elementSize);
    }

    private @Nullable Target memberDesignator(
        MemberDesignator member, CType type, long base, Cursor level) {
      var tag = Conversions.recordTag(type);
      if (tag == null || !tag.isComplete()) {
        analysis.report(
            DiagnosticCode.TYPE_MISMATCH,
            member.span(),
            "context",
            Phrase.DESIGNATOR,
            "expected",
            Phrase.STRUCT_OR_UNION,
            "actual",
            Analysis.spell(type));
        return null;
      }
      String name = member.member().name();
      MemberPath path = MemberPath.find(layout, tag, name);
      if (path == null) {
        analysis.expressions.noSuchMember(tag, member.member(), type);
        return null;
      }
      // Placing the cursor on the direct member, not the nested leaf, makes the next positional
      // entry go to the member after it.
      level.index = directMemberIndex(tag, path);
      var leaf = path.member();
      return new Target(
          leaf.type(),
          base + path.offset(),
          leaf.isBitField() ? path.bitOffset() : 0,
          leaf.isBitField() ? leaf.bitWidth() : 0);
    }

    /**
     * The member index on {@code tag} directly containing {@code leaf}: {@code leaf}'s own index if
     * it is itself a direct member, else the last anonymous member starting at or before the
     * leaf's offset, else 0.
     */
    private int directMemberIndex(TagDeclaration tag, MemberPath leaf) {
      var members = tag.members();
      int index = 0;
      for (int i = 0; i < members.size(); i++) {
        if (members.get(i).equals(leaf.member())) {
          return i;
        }
      }
      var layouts = layout.layoutOf(tag).members();
      // The search runs from the last member backwards, so among several anonymous members it
      // finds the one nearest before the leaf's offset, which is the one that contains it.
      // The layouts are walked, not the members: a zero-width bit-field has no layout entry.
      for (int i = layouts.size() - 1; i >= 0; i--) {
        if (layouts.get(i).member().isAnonymous() && layouts.get(i).byteOffset() <= leaf.offset()) {
          index = members.indexOf(layouts.get(i).member());
          break;
        }
      }
      return index;
    }

    /** The position the cursor is at (an element or a member), or {@code null} if there is none. */
    private @Nullable Target current() {
      if (array != null) {
        if (!arrayLengthKnown()) {
          // Reading the current element of an unknown-length array grows the length to cover it,
          // so a positional entry at index 3 makes the length at least 4.
          discoveredLength = Math.max(discoveredLength, index + 1);
        }
        return Target.of(array.element(), base + index * layout.sizeOf(array.element()));
      }
      if (recordLayout == null || index >= memberCount()) {
        return null;
      }
      var entry = recordLayout.members().get((int) index);
      var member = entry.member();
      // An unnamed bit-field is not an initialization position; skip past it.
      if (member.isBitField() && member.name() == null) {
        // The index advances past the unnamed bit-field permanently, so the member after it
        // becomes the current position.
        index++;
        return current();
      }
      // A zero-length array member is not an initialization position either.
      if (member.type() instanceof ArrayType fam && fam.length() == 0) {
        // A zero-length array member yields no position; consume then skips the entry and
        // advances, so excess entries are not assigned to it.
        return null;
      }
      return new Target(
          member.type(),
          base + entry.byteOffset(),
          member.isBitField() ? entry.bitOffset() : 0,
          member.isBitField() ? member.bitWidth() : 0);
    }

    /** The initializer at this position was consumed; the position advances by one. */
    private void advance() {
      index++;
      if (type instanceof UnionType) {
        unionFilled = true;
      }
    }
  }
}
