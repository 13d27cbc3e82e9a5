/*
 * Renders a whole IR module as deterministic text: a module header, then strings, globals with
 * their relocations, syscalls, and finally each function with its locals, register names and
 * per-block instruction listing. The two static print methods differ only in how spans are
 * located: with a SourceManager they become path:line:column, and without one they fall back to
 * the module's own source path list and the raw start offset. Each call builds a fresh printer,
 * and all text goes into that printer's single StringBuilder, so render runs once per instance.
 */
package telretra.lang.ir;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.LineColumn;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Stable textual output for the virtual-register IR.
 */
public final class IrPrinter {
    private final IrModule module;
    /**
     * When null, locate falls back to the module's indexed source paths instead of resolving line
     * and column.
     */
    private final @Nullable SourceManager sources;
    /**
     * Shared by every append helper; render returns its whole contents, so calling render twice on
     * one instance would duplicate the output.
     */
    private final StringBuilder out = new StringBuilder();

    private IrPrinter(IrModule module, @Nullable SourceManager sources) {
        this.module = module;
        this.sources = sources;
    }

    /**
     * Renders a module with resolved source locations.
     *
     * @param module the module to render
     * @param sources the original source manager
     * @return a deterministic textual lowering
     */
    public static String print(IrModule module, SourceManager sources) {
        return new IrPrinter(module, sources).render();
    }

    /**
     * Renders a module with indexed source locations.
     *
     * @param module the module to render
     * @return a deterministic textual lowering
     */
    public static String print(IrModule module) {
        return new IrPrinter(module, null).render();
    }

    private String render() {
        // Sections are emitted in a fixed order (strings, globals, syscalls, functions), and each
        // function is preceded by a blank line.
        out.append("module");
        if (!module.sourcePaths().isEmpty())
            out.append(" (sources: ").append(String.join(", ", module.sourcePaths())).append(')');
        out.append('\n');
        for (IrString s : module.strings())
            out.append("string ").append(s.index()).append(" align ").append(s.alignment()).append(' ').append(quote(s.bytes())).append('\n');
        for (IrGlobal g : module.globals()) {
            out.append("global ").append(g.index()).append(' ').append(g.name()).append(" : ").append(g.typeSpelling())
                    .append(", ").append(g.size()).append(" bytes, align ").append(g.alignment());
            if (g.isConst())
                out.append(", const");
            // Imports print neither data nor zero. Initialised globals print their bytes as
            // lowercase hex pairs, so bytes 0x01, 0xFF become "01ff".
            if (g.isImport())
                out.append(", external import");
            else
                out.append(g.isInitialised() ? ", data " + hex(g.initialBytes()) : ", zero");
            appendSpan(g.declaration());
            out.append('\n');
            for (IrRelocation relocation : g.relocations())
                out.append("  reloc @").append(relocation.offset()).append(" -> ")
                        .append(relocation.kind().name().toLowerCase(Locale.ROOT)).append(' ')
                        .append(relocation.index()).append(" + ").append(relocation.addend()).append('\n');
        }
        for (IrSyscall s : module.syscalls())
            out.append("syscall ").append(s.index()).append(' ').append(s.name()).append(" \"")
                    .append(s.signature()).append("\" args ").append(s.argumentCount()).append(" cost ")
                    .append(s.cost()).append('\n');
        for (IrFunction function : module.functions()) {
            out.append('\n');
            renderFunction(function);
        }
        return out.toString();
    }

    private void renderFunction(IrFunction function) {
        out.append("function ").append(function.index()).append(' ').append(function.name()).append(" : ")
                .append(function.signature()).append(", params ").append(function.parameterCount())
                .append(", temps from ").append(function.temporaryBase())
                .append(", registers ").append(function.registerCount())
                .append(", frame ").append(function.frameBytes()).append(" bytes");
        // Only the function whose index equals the module's entry function index is tagged as the
        // entry.
        if (function.index() == module.entryFunction())
            out.append(", entry");
        appendSpan(function.span());
        out.append('\n');
        for (IrLocal local : function.locals()) {
            out.append("  local ").append(local.index()).append(' ').append(local.name()).append(" : ")
                    .append(local.typeSpelling()).append(" @").append(local.offset()).append(" size ")
                    .append(local.size()).append(" align ").append(local.alignment());
            appendSpan(local.declaration());
            out.append('\n');
        }
        for (IrRegisterName name : function.registerNames())
            out.append("  ").append(reg(name.register())).append(" = ").append(name.name()).append(" : ")
                    .append(name.typeSpelling()).append(" (").append(name.type().spelling()).append(")\n");
        // The last printed span is threaded across block boundaries, so a block whose first line
        // repeats the previous terminator's span prints no location.
        Span previous = Span.NONE;
        for (IrBlock block : function.blocks()) {
            out.append("  b").append(block.index()).append(":\n");
            for (IrInstruction instruction : block.instructions())
                previous = line(instructionText(instruction), instruction.span(), previous);
            previous = line(terminatorText(block.terminator()), block.terminator().span(), previous);
        }
    }

    /**
     * Returns the span just printed so the caller can pass it as previous. A NONE span is returned
     * too, so a line after one with no location shows its span again even if it matches an earlier
     * line.
     */
    private Span line(String instruction, Span span, Span previous) {
        out.append("    ").append(instruction);
        // Only source locations that differ from the previous line are shown.
        if (!span.equals(previous) && !span.isNone())
            pad(4 + instruction.length(), 44).append("; ").append(locate(span));
        out.append('\n');
        return span;
    }

    private StringBuilder pad(int from, int to) {
        int width = Math.max(1, to - from);
        for (int i = 0; i < width; i++)
            out.append(' ');
        return out;
    }

    private static String instructionText(IrInstruction instruction) {
        return switch (instruction) {
            // The raw bits are reinterpreted per type: I32 narrows to int so negatives print
            // signed, and F32 takes the low 32 bits as float bits.
            case IrInstruction.Const value -> reg(value.destination()) + " = const." + value.type().spelling() + " "
                    + switch (value.type()) {
                        case I32 -> Integer.toString((int) value.bits());
                        case I64 -> Long.toString(value.bits());
                        case F32 -> Float.toString(Float.intBitsToFloat((int) value.bits()));
                        case F64 -> Double.toString(Double.longBitsToDouble(value.bits()));
                    };
            case IrInstruction.Move value -> reg(value.destination()) + " = move." + value.type().spelling()
                    + ' ' + reg(value.source());
            case IrInstruction.Binary value -> reg(value.destination()) + " = " + value.op().spelling() + '.'
                    + value.type().spelling() + ' ' + reg(value.left()) + ", " + reg(value.right());
            case IrInstruction.Unary value -> reg(value.destination()) + " = " + value.op().spelling() + '.'
                    + value.type().spelling() + ' ' + reg(value.operand());
            case IrInstruction.Convert value -> reg(value.destination()) + " = " + value.conversion().spelling()
                    + ' ' + reg(value.operand());
            case IrInstruction.Load value -> reg(value.destination()) + " = load." + value.type().spelling()
                    + (value.type().size() < 4 ? (value.signExtend() ? ".s" : ".u") : "")
                    + " [" + reg(value.address()) + offset(value.offset()) + ']';
            case IrInstruction.Store value -> "store." + value.type().spelling() + " [" + reg(value.address())
                    + offset(value.offset()) + "], " + reg(value.value());
            case IrInstruction.LocalAddress value -> reg(value.destination()) + " = addr.local " + value.local();
            case IrInstruction.GlobalAddress value -> reg(value.destination()) + " = addr.global " + value.global();
            case IrInstruction.StringAddress value -> reg(value.destination()) + " = addr.string " + value.string();
            case IrInstruction.FunctionAddress value -> reg(value.destination()) + " = addr.function " + value.function();
            case IrInstruction.MemoryCopy value -> "memcpy " + reg(value.target()) + ", " + reg(value.source())
                    + ", " + value.bytes();
            case IrInstruction.MemoryFill value -> "memset " + reg(value.target()) + ", " + reg(value.value())
                    + ", " + value.bytes();
            // The result helper prints an empty prefix for calls without a destination, so a void
            // call reads "call 3(r1, r2)".
            case IrInstruction.Call value -> result(value.destination(), value.resultType()) + "call " + value.function()
                    + '(' + registers(value.arguments()) + ')';
            case IrInstruction.IndirectCall value -> result(value.destination(), value.resultType())
                    + "call.indirect " + reg(value.callee()) + '(' + registers(value.arguments()) + ')';
            case IrInstruction.Syscall value -> result(value.destination(), value.resultType()) + "syscall "
                    + value.syscall() + '(' + registers(value.arguments()) + ')';
        };
    }

    private static String terminatorText(IrTerminator terminator) {
        return switch (terminator) {
            case IrTerminator.Jump value -> "jump b" + value.target();
            case IrTerminator.Branch value -> "branch " + reg(value.condition()) + ", b" + value.ifTrue()
                    + ", b" + value.ifFalse();
            case IrTerminator.Switch value -> {
                StringBuilder text = new StringBuilder("switch ").append(reg(value.value())).append(" [");
                // Case values and targets are paired by position; the loop length comes from
                // caseValues alone.
                for (int index = 0; index < value.caseValues().size(); index++) {
                    if (index > 0)
                        text.append(", ");
                    text.append(value.caseValues().get(index)).append(" -> b").append(value.targets().get(index));
                }
                yield text.append("], default b").append(value.defaultTarget()).toString();
            }
            // A value of -1 marks a return without a value.
            case IrTerminator.Return value -> value.value() == -1
                    ? "return" : "return " + reg(value.value());
            case IrTerminator.Trap value -> "trap " + value.reason();
            case IrTerminator.Unreachable ignored -> "unreachable";
        };
    }

    private static String result(int destination, @Nullable IrType type) {
        // A destination of -1 means no result register. A destination with a null type prints "?"
        // in place of the type spelling.
        return destination == -1 ? "" : reg(destination) + " = " + (type == null ? "?" : type.spelling()) + ' ';
    }

    private static String reg(int register) {
        return "r" + register;
    }

    private static String offset(int offset) {
        // Zero prints nothing, positive offsets get an explicit plus, and negatives carry their
        // own minus: [r3], [r3+8], [r3-4].
        return offset == 0 ? "" : (offset > 0 ? "+" : "") + offset;
    }

    private static String registers(List<Integer> registers) {
        StringBuilder text = new StringBuilder();
        for (int register : registers) {
            if (!text.isEmpty())
                text.append(", ");
            text.append(reg(register));
        }
        return text.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes)
            text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    private static String quote(byte[] bytes) {
        StringBuilder text = new StringBuilder().append('"');
        for (byte raw : bytes) {
            int value = raw & 0xff;
            // Common control characters, quote and backslash get short escapes. Byte 0 becomes
            // "\0", other non-printable bytes become \x escapes such as "\x07", and printable
            // ASCII 0x20 to 0x7e is copied literally.
            switch (value) {
                case '\n' -> text.append("\\n");
                case '\r' -> text.append("\\r");
                case '\t' -> text.append("\\t");
                case '"' -> text.append("\\\"");
                case '\\' -> text.append("\\\\");
                case 0 -> text.append("\\0");
                default -> {
                    if (value >= 0x20 && value < 0x7f)
                        text.append((char) value);
                    else
                        text.append(String.format("\\x%02x", value));
                }
            }
        }
        return text.append('"').toString();
    }

    private void appendSpan(Span span) {
        // Header lines use a fixed " ; " separator, unlike instruction lines, which pad their
        // location comment to a column.
        if (!span.isNone())
            out.append(" ; ").append(locate(span));
    }

    private String locate(Span span) {
        // With sources, the span's start offset is mapped through the file's line map to line and
        // column.
        if (sources != null) {
            SourceFile file = sources.fileOf(span);
            LineColumn position = file.lineMap().positionOf(span.start());
            return file.path() + ":" + position.line() + ":" + position.column();
        }
        List<String> paths = module.sourcePaths();
        // Without sources, an out-of-range or negative source id falls back to "source" plus the
        // id, so id 5 with two known paths and start 40 prints "source5:40".
        String path = span.sourceId() >= 0 && span.sourceId() < paths.size()
                ? paths.get(span.sourceId()) : "source" + span.sourceId();
        return path + ':' + span.start();
    }
}
