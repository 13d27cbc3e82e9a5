/*
 * Checks that translation units compiled one by one link into a program that runs. Each unit is
 * analysed, the set is checked for clashes across units, and each is lowered to IR. The modules
 * are then linked, emitted as bytecode, verified and run. The second test shows the cross-unit
 * check reporting a function defined in two units.
 */
package telretra.lang.link;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.emit.BytecodeEmitter;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrModule;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.lower.ModuleLowering;
import telretra.lang.lower.ModuleLoweringTest;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

class LinkerTest {

    private final SourceManager sources = new SourceManager();
    private final List<Diagnostic> diagnostics = new ArrayList<>();

    /**
     * All units share one SourceManager and one diagnostic list, so each unit gets its own source
     * and reports from every stage land in the same list.
     */
    private SemanticModel unit(String path, String text) {
        return ModuleLoweringTest.analyze(sources, path, text, diagnostics::add);
    }

    @Test
    void linksUnitsIntoAProgramThatRuns() {
        List<SemanticModel> units = List.of(
                unit("main.c", """
                        int helper(int);
                        extern int counter;
                        extern const char *name;
                        static int twice(int v) { return v + v; }
                        int main(void) {
                            counter += helper(twice(10));
                            return counter + (name[0] == 'b') + ("xa"[1] == 'a');
                        }
                        """),
                unit("helper.c", """
                        int counter = 2;
                        const char *name = "b";
                        static int twice(int v) { return v * 2; }
                        int helper(int v) { return twice(v) + 1; }
                        """));
        CrossUnitCheck.check(units, diagnostics::add);
        var options = new LoweringOptions(Map.of());
        List<IrModule> modules = new ArrayList<>();
        for (int index = 0; index < units.size(); index++) {
            // Every lowering gets the same list of unit paths, in unit order.
            modules.add(ModuleLowering.lower(units.get(index), List.of("main.c", "helper.c"), options, diagnostics::add));
        }
        IrModule linked = Linker.link(modules, options, diagnostics::add);
        assertEquals(List.of(), diagnostics);
        assertEquals(List.of(), linked.syscalls());
        // The call to helper is direct; the second unit's static twice is renamed, its entry dropped.
        assertEquals(List.of("twice", "main", "twice.2", "helper", "__telretra_start"),
                linked.functions().stream().map(IrFunction::name).toList());
        // counter and name are defined only in helper.c; main.c's extern declarations add no
        // globals.
        assertEquals(List.of("counter", "name"), linked.globals().stream().map(IrGlobal::name).toList());

        BytecodeProgram program = BytecodeEmitter.emit(linked);
        assertEquals(List.of(), Verifier.verify(program, Map.of()));
        VirtualMachine vm = VirtualMachine.load(program, List.of(),
                VmOptions.forTier(65536, VmMemory.staticBytes(program))).orThrow();
        assertEquals(VmStatus.HALTED, vm.run(100_000));
        // twice(10) is 20 and helper(20) returns 41, so counter becomes 43; name[0] is 'b' and
        // "xa"[1] is 'a', each adding 1, for 45.
        assertEquals(2 + 41 + 1 + 1, vm.exitCode());
    }

    @Test
    void crossUnitCheckReportsAFunctionDefinedInTwoUnits() {
        List<SemanticModel> units = List.of(unit("a.c", "int f(void) { return 1; }\nint main(void) { return f(); }\n"),
                unit("b.c", "int f(void) { return 2; }\n"));
        CrossUnitCheck.check(units, diagnostics::add);
        assertEquals(List.of(DiagnosticCode.MULTIPLE_DEFINITION), diagnostics.stream().map(Diagnostic::code).toList());
        assertEquals(1, diagnostics.getFirst().span().sourceId());
    }
}
