package telretra.lang.libc;

import java.util.List;

import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;

/// The C library as host functions, named like the functions the bundled headers declare. A
/// variadic function takes its fixed arguments, then the count and the address of its 8-byte
/// variadic slots.
public final class Libc {

    /**
     * The second number counts arguments. For a variadic function it includes the slot count and
     * slot address, so printf takes 3.
     */
    private static final List<SyscallDescriptor> DESCRIPTORS = List.of(
            new SyscallDescriptor("printf", 3, 8, Stdio::printf),
            new SyscallDescriptor("fprintf", 4, 8, Stdio::fprintf),
            new SyscallDescriptor("puts", 1, 4, Stdio::puts),
            new SyscallDescriptor("putchar", 1, 2, Stdio::putchar),
            new SyscallDescriptor("scanf", 3, 8, Stdin::scanf),
            new SyscallDescriptor("getchar", 0, 2, Stdin::getchar),
            new SyscallDescriptor("strlen", 1, 4, (vm, a) -> vm.memory().cString(a[0]).length),
            new SyscallDescriptor("strcmp", 2, 4, (vm, a) -> compare(vm.memory(), a[0], a[1], -1)),
            new SyscallDescriptor("strncmp", 3, 4, (vm, a) -> compare(vm.memory(), a[0], a[1], a[2])),
            new SyscallDescriptor("strcpy", 2, 4, (vm, a) -> copy(vm.memory(), a[0], a[1], -1)),
            new SyscallDescriptor("strncpy", 3, 4, (vm, a) -> copyPadded(vm.memory(), a[0], a[1], a[2])),
            new SyscallDescriptor("strcat", 2, 4, (vm, a) -> append(vm.memory(), a[0], a[1], -1)),
            new SyscallDescriptor("strncat", 3, 4, (vm, a) -> append(vm.memory(), a[0], a[1], a[2])),
            new SyscallDescriptor("clock", 0, 1, (vm, a) -> vm.cycles()),
            new SyscallDescriptor("__telretra_errno", 0, 1, Libc::errno));

    private Libc() {
    }

    public static List<SyscallDescriptor> descriptors() {
        return DESCRIPTORS;
    }

    /// Compares at most `limit` (unsigned) bytes of two strings as unsigned chars.
    private static long compare(VmMemory memory, long first, long second, long limit) {
        // An unsigned limit of -1 is the largest value, so strcmp is bounded only by the strings.
        // A limit of 0 returns 0.
        for (long index = 0; Long.compareUnsigned(index, limit) < 0; index++) {
            int a = (int) memory.load(first + index, 1);
            int b = (int) memory.load(second + index, 1);
            // Stops at the first difference or at a NUL shared by both strings.
            if (a != b || a == 0) {
                return a - b;
            }
        }
        return 0;
    }

    /// Copies at most `limit` (unsigned) bytes of the string at `source` to `target`, then a NUL.
    private static long copy(VmMemory memory, long target, long source, long limit) {
        // The NUL goes right after the copied bytes, so strncat always terminates even when it
        // stops at the limit.
        memory.store(target + copied(memory, target, source, limit), 1, 0);
        return target;
    }

    /// `strncpy`: copies at most `limit` bytes of the string, padded with NULs to `limit`.
    private static long copyPadded(VmMemory memory, long target, long source, long limit) {
        // If the string has `limit` bytes or more, no NUL is written. "abc" with limit 5 gives a b
        // c 0 0, and with limit 2 gives a b.
        for (long index = copied(memory, target, source, limit); Long.compareUnsigned(index, limit) < 0; index++) {
            memory.store(target + index, 1, 0);
        }
        return target;
    }

    private static long append(VmMemory memory, long target, long source, long limit) {
        // The copy starts at the target's NUL and overwrites it.
        copy(memory, target + memory.cString(target).length, source, limit);
        return target;
    }

    /// Copies bytes of the string at `source` before its NUL, at most `limit`; returns how many.
    private static long copied(VmMemory memory, long target, long source, long limit) {
        long index = 0;
        // The source's NUL is neither copied nor counted.
        for (long c; Long.compareUnsigned(index, limit) < 0 && (c = memory.load(source + index, 1)) != 0; index++) {
            memory.store(target + index, 1, c);
        }
        return index;
    }

    /// The address of `errno`: the top four bytes of memory, which lie in the outermost frame's
    /// record that no program's frame uses, and travel with the machine's stack in snapshots.
    private static long errno(VirtualMachine vm, long[] arguments) {
        // A memory of 65536 bytes puts errno at 65532.
        return vm.memory().size() - 4L;
    }
}
