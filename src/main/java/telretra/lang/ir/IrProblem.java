package telretra.lang.ir;

/**
 * One defect found by {@link IrVerifier}.
 *
 * @param function the function index
 * @param block    the block index, or -1 for a function-level problem
 * @param position the instruction position, or -1 for the terminator or a function-level problem
 * @param message  what is wrong
 */
public record IrProblem(int function, int block, int position, String message) {
}
