package telretra.lang.ir;

import java.util.List;

/**
 * A basic block: straight-line instructions ended by one terminator.
 *
 * @param index        the block's position in its function's block list
 * @param instructions the instructions in execution order
 * @param terminator   the control transfer that ends the block
 */
public record IrBlock(int index, List<IrInstruction> instructions, IrTerminator terminator) {
    public IrBlock {
        // The list is copied, so a builder that later changes its list does not change the block.
        instructions = List.copyOf(instructions);
    }
}
