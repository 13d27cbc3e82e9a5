package telretra.lang.bytecode;

/**
 * One broken rule.
 *
 * @param function the function index, or -1 when the problem has no place in the code
 * @param pc       the absolute pc of the instruction, or -1
 * @param rule     the rule broken
 * @param detail   what is wrong
 */
public record VerificationProblem(int function, int pc, VerificationRule rule, String detail) {
    @Override
    public String toString() {
        // E.g. "REGISTER_OUT_OF_RANGE at pc 12 in function 3: r9 of 8"; a pc of -1 drops the pc,
        // and a function of -1 drops the place.
        String place = function < 0 ? "" : pc < 0 ? " in function " + function : " at pc " + pc + " in function " + function;
        return rule + place + ": " + detail;
    }
}
