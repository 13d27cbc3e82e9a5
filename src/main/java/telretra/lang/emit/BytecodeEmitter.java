/*
 * Turns an IR module into a bytecode program by feeding one BytecodeAssembler in a fixed order:
 * source paths, string constants, globals, syscall imports, function handles, function bodies, and
 * then the entry point. Global initial bytes are patched with absolute addresses that StaticLayout
 * computes. Every function handle is created before any body is emitted, so a call can name a
 * function that appears later in the module. Each body is emitted block by block by a per-function
 * emitter that binds one label per block and leaves out jumps to the block emitted next. Calls
 * pass their arguments through a window of registers just past the function's own registers.
 */
package telretra.lang.emit;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.ConstantKind;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLocal;
import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRegisterName;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.ir.IrUnaryOp;

/**
 * Lowers an IR module to a bytecode program through the bytecode assembler,
 * carrying the module's source metadata along.
 */
public final class BytecodeEmitter {
    private final IrModule module;
    /**
     * Accumulates every table and function; the final assemble() call turns its contents into the
     * program.
     */
    private final BytecodeAssembler assembler = new BytecodeAssembler();
    /**
     * Handles in module.functions() order; bodies and the entry point look them up by function
     * index, so this position must equal each function's index().
     */
    private final List<FunctionAssembler> functions = new ArrayList<>();

    private BytecodeEmitter(IrModule module) {
        this.module = module;
    }

    /**
     * Each call builds a fresh emitter, so assembler state and the handle list are never shared
     * between modules.
     */
    public static BytecodeProgram emit(IrModule module) {
        return new BytecodeEmitter(module).run();
    }

    /** The argument window reserved past the function's own registers. */
    public static int windowSize(IrFunction function) {
        return function.callWindow();
    }

    private BytecodeProgram run() {
        // Metadata tables first: source paths, string constants, globals, syscall imports.
        for (String path : module.sourcePaths()) {
            assembler.source(path);
        }
        for (IrString string : module.strings()) {
            assembler.constant(new ConstantEntry(string.bytes(), string.alignment(), ConstantKind.STRING));
        }
        // Computed once and shared by every global, so all relocations resolve against the same
        // address assignment.
        var layout = new StaticLayout(module);
        for (IrGlobal global : module.globals()) {
            assembler.global(globalInfo(global, layout));
        }
        for (IrSyscall syscall : module.syscalls()) {
            assembler.importSyscall(
                    syscall.name(),
                    syscall.signature(),
                    syscall.argumentCount(),
                    syscall.cost());
        }
        // Functions exist before their bodies are emitted so calls resolve by handle.
        // Each function's register count includes its argument window.
        for (IrFunction function : module.functions()) {
            // The register count passed includes the window: a function with 10 registers and a
            // call window of 3 declares 13, so window slots 10 to 12 exist in its frame.
            functions.add(assembler.function(
                    function.name(),
                    function.parameterCount(),
                    function.registerCount() + windowSize(function)));
        }
        // Bodies run only after every handle exists, which lets out.call refer to any function,
        // including ones defined further down.
        for (IrFunction function : module.functions()) {
            new FunctionEmitter(function, functions.get(function.index())).run();
        }
        // The entry index refers to the same handle list, so it follows the same index rule as the
        // bodies.
        assembler.entry(functions.get(module.entryFunction()));
        return assembler.assemble();
    }

    /**
     * Writes each relocation's resolved address into the global's initial bytes, then wraps the
     * bytes with the global's metadata.
     */
    private static GlobalInfo globalInfo(IrGlobal global, StaticLayout layout) {
        var bytes = global.initialBytes();
        for (IrRelocation relocation : global.relocations()) {
            long address = layout.resolve(relocation);
            // Math.toIntExact throws ArithmeticException if the offset does not fit in an int; the
            // offset must also leave 8 bytes inside the array.
            int offset = Math.toIntExact(relocation.offset());
            // Writes the address little-endian: byte k takes bits 8k to 8k+7, so address 0x1234
            // becomes 0x34, 0x12, then six zero bytes.
            for (int index = 0; index < 8; index++) {
                bytes[offset + index] = (byte) (address >>> (index * 8));
            }
        }
        return new GlobalInfo(
                global.name(), Math.toIntExact(global.size()),
                global.alignment(), bytes, global.typeSpelling(),
                global.isConst(), global.declaration());
    }

    /** Emits one function body in block order, falling through where it can. */
    private static final class FunctionEmitter {
        private final IrFunction function;
        private final FunctionAssembler out;
        /**
         * One label per block, indexed by block index and created up front, so a jump can target a
         * block whose label is bound later.
         */
        private final Label[] labels;
        /**
         * First register of the argument window, equal to the function's own register count;
         * arguments and results of calls with no destination land here.
         */
        private final int window;

        FunctionEmitter(IrFunction function, FunctionAssembler out) {
            this.function = function;
            this.out = out;
            this.labels = new Label[function.blocks().size()];
            for (int index = 0; index < labels.length; index++) {
                labels[index] = out.label();
            }
            window = function.registerCount();
        }

        void run() {
            // Frame size, named stack regions and register names are recorded before any
            // instruction is emitted.
            out.definedAt(function.span());
            out.frame(Math.toIntExact(function.frameBytes()));
            for (IrLocal local : function.locals()) {
                out.region(
                        Math.toIntExact(local.offset()), Math.toIntExact(local.size()),
                        local.name(), local.typeSpelling(),
                        local.declaration(), local.scope());
            }
            for (IrRegisterName name : function.registerNames()) {
                out.registerName(
                        name.register(), name.name(), name.typeSpelling(),
                        name.declaration(), name.scope(), name.initialisedOnly());
            }
            for (IrBlock block : function.blocks()) {
                out.bind(labels[block.index()]);
                for (IrInstruction instruction : block.instructions()) {
                    // Every instruction is tagged with its own span before emission, so the
                    // emitted code maps back to source.
                    out.at(instruction.span());
                    emit(instruction);
                }
                // The terminator carries its own source span.
                out.at(block.terminator().span());
                // block.index() + 1 is treated as the block emitted next, which lets terminators
                // fall through to it.
                emit(block.terminator(), block.index() + 1);
            }
        }

        private void emit(IrInstruction instruction) {
            switch (instruction) {
                case IrInstruction.Const c -> {
                    switch (c.type()) {
                        // An I32 constant keeps only the low 32 bits of c.bits().
                        case I32 -> out.constI32(c.destination(), (int) c.bits());
                        case I64 -> out.constI64(c.destination(), c.bits());
                        // An F32 constant's bit pattern is taken from the low 32 bits.
                        case F32 -> out.emit(Opcode.CONST_F32, c.destination(), (int) c.bits());
                        // F64 bits are split low word first, then high word: 1.0
                        // (0x3FF0000000000000) becomes 0 and 0x3FF00000.
                        case F64 -> out.emit(
                                Opcode.CONST_F64, c.destination(),
                                (int) c.bits(), (int) (c.bits() >>> 32));
                        default -> {
                        }
                    }
                }
                case IrInstruction.Move m -> out.emit(Opcode.MOVE, m.destination(), m.source());
                case IrInstruction.Binary b -> out.emit(
                        binaryOpcode(b.op(), b.type()), b.destination(), b.left(), b.right());
                case IrInstruction.Unary u -> out.emit(
                        unaryOpcode(u.op(), u.type()), u.destination(), u.operand());
                // The conversion's enum name is looked up as an opcode name; Opcode.valueOf throws
                // IllegalArgumentException if no opcode has that name.
                case IrInstruction.Convert c -> out.emit(
                        Opcode.valueOf(c.conversion().name()), c.destination(), c.operand());
                case IrInstruction.Load l -> out.emit(
                        loadOpcode(l.type(), l.signExtend()), l.destination(), l.address(), l.offset());
                case IrInstruction.Store s -> out.emit(
                        storeOpcode(s.type()), s.address(), s.value(), s.offset());
                // The local's index is turned into its frame offset here, so the bytecode sees
                // only the offset.
                case IrInstruction.LocalAddress l -> out.emit(
                        Opcode.ADDR_LOCAL, l.destination(),
                        Math.toIntExact(function.locals().get(l.local()).offset()));
                case IrInstruction.GlobalAddress g -> out.emit(Opcode.ADDR_GLOBAL, g.destination(), g.global());
                case IrInstruction.StringAddress s -> out.emit(Opcode.ADDR_CONST, s.destination(), s.string());
                case IrInstruction.FunctionAddress f -> out.emit(Opcode.ADDR_FUNCTION, f.destination(), f.function());
                case IrInstruction.MemoryCopy m -> out.emit(Opcode.MEMCPY, m.target(), m.source(), m.bytes());
                case IrInstruction.MemoryFill m -> out.emit(Opcode.MEMSET, m.target(), m.value(), m.bytes());
                case IrInstruction.Call c -> {
                    // Arguments are copied into the window before the call, and the callee reads
                    // them from there.
                    placeArguments(c.arguments());
                    out.call(c.function(), window, destination(c.destination()));
                }
                case IrInstruction.IndirectCall c -> {
                    placeArguments(c.arguments());
                    out.emit(Opcode.CALL_INDIRECT, c.callee(), window, destination(c.destination()));
                }
                case IrInstruction.Syscall s -> {
                    placeArguments(s.arguments());
                    out.syscall(s.syscall(), window, destination(s.destination()));
                }
            }
        }

        /** Calling-convention glue: arguments land in the window's first slots. */
        private void placeArguments(List<Integer> arguments) {
            for (int index = 0; index < arguments.size(); index++) {
                out.emit(Opcode.MOVE, window + index, arguments.get(index));
            }
        }

        /**
         * -1 means the IR has no destination; the window's first register then receives the
         * result, taking the place of argument 0.
         */
        private int destination(int register) {
            return register == -1 ? window : register;
        }

        private void emit(IrTerminator terminator, int nextBlock) {
            switch (terminator) {
                case IrTerminator.Jump jump -> {
                    // A jump to the block emitted next produces no instruction, because control
                    // already falls through.
                    if (jump.target() != nextBlock) {
                        out.jump(labels[jump.target()]);
                    }
                }
                case IrTerminator.Branch branch -> {
                    // If the false target follows, one conditional jump to the true target is
                    // enough; if the true target follows, jump on the negated condition; otherwise
                    // both jumps are emitted.
                    if (branch.ifFalse() == nextBlock) {
                        out.jumpIf(branch.condition(), labels[branch.ifTrue()]);
                    } else if (branch.ifTrue() == nextBlock) {
                        out.jumpIfNot(branch.condition(), labels[branch.ifFalse()]);
                    } else {
                        out.jumpIf(branch.condition(), labels[branch.ifTrue()]);
                        out.jump(labels[branch.ifFalse()]);
                    }
                }
                case IrTerminator.Switch table -> {
                    // Parallel arrays: values[i] is dispatched to targets[i], and any other value
                    // goes to the default label.
                    int[] values = new int[table.caseValues().size()];
                    Label[] targets = new Label[values.length];
                    for (int index = 0; index < values.length; index++) {
                        values[index] = table.caseValues().get(index);
                        targets[index] = labels[table.targets().get(index)];
                    }
                    out.switchI32(table.value(), values, targets, labels[table.defaultTarget()]);
                }
                case IrTerminator.Return ret -> {
                    // -1 marks a return with no value.
                    if (ret.value() == -1) {
                        out.retVoid();
                    } else {
                        out.ret(ret.value());
                    }
                }
                case IrTerminator.Trap trap -> out.emit(Opcode.TRAP, trap.reason());
                case IrTerminator.Unreachable ignored -> out.emit(Opcode.UNREACHABLE);
            }
        }
    }

    /**
     * Wrapping ops ignore the type and always use the name plus "64"; other ops take a type
     * suffix, so an op named ADD with F32 looks up ADD_F32, and valueOf throws if that opcode is
     * absent.
     */
    static Opcode binaryOpcode(IrBinaryOp op, IrType type) {
        if (op.isWrapping()) {
            return Opcode.valueOf(op.name() + "64");
        }
        var suffix = switch (type) {
            case I32 -> "_I32";
            case I64 -> "_I64";
            case F32 -> "_F32";
            case F64 -> "_F64";
        };
        return Opcode.valueOf(op.name() + suffix);
    }

    /**
     * For F32 and F64 every op maps to NEG; for integers any op other than NEG maps to NOT.
     */
    static Opcode unaryOpcode(IrUnaryOp op, IrType type) {
        return switch (type) {
            case I32 -> op == IrUnaryOp.NEG ? Opcode.NEG_I32 : Opcode.NOT_I32;
            case I64 -> op == IrUnaryOp.NEG ? Opcode.NEG_I64 : Opcode.NOT_I64;
            case F32 -> Opcode.NEG_F32;
            case F64 -> Opcode.NEG_F64;
        };
    }

    /**
     * signExtend matters only for I8 and I16; loads of 32 bits and wider ignore it.
     */
    static Opcode loadOpcode(IrMemoryType type, boolean signExtend) {
        return switch (type) {
            case I8 -> signExtend ? Opcode.LOAD_I8_S : Opcode.LOAD_I8_U;
            case I16 -> signExtend ? Opcode.LOAD_I16_S : Opcode.LOAD_I16_U;
            case I32 -> Opcode.LOAD_I32;
            case I64 -> Opcode.LOAD_I64;
            case F32 -> Opcode.LOAD_F32;
            case F64 -> Opcode.LOAD_F64;
        };
    }

    static Opcode storeOpcode(IrMemoryType type) {
        return switch (type) {
            case I8 -> Opcode.STORE_I8;
            case I16 -> Opcode.STORE_I16;
            case I32 -> Opcode.STORE_I32;
            case I64 -> Opcode.STORE_I64;
            case F32 -> Opcode.STORE_F32;
            case F64 -> Opcode.STORE_F64;
        };
    }
}
