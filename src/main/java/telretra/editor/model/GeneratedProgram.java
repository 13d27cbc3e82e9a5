package telretra.editor.model;

/** A valid C program of a chosen length, to measure the editor on large files. */
public final class GeneratedProgram {

    private GeneratedProgram() {
    }

    /** A program of exactly {@code lines} lines (at least one), each ending in a line feed. */
    public static String of(int lines) {
        StringBuilder out = new StringBuilder();
        // Too short for braces and a return: the first line holds the whole program, and the rest
        // are blank. Zero or fewer lines still give that one line.
        if (lines < 3) {
            out.append("int main(void) { return 0; }\n");
            out.append("\n".repeat(Math.max(0, lines - 1)));
            return out.toString();
        }
        out.append("int main(void) {\n");
        int total = 0;
        // The body takes lines - 3 lines, so with the brace, return and closing brace the count is
        // exact. For 6 lines: v1, v2, then a comment at 3.
        for (int i = 1; i < lines - 2; i++) {
            if (i % 3 == 0) {
                out.append("    // step ").append(i).append('\n');
            } else {
                out.append("    int v").append(i).append(" = ").append(i).append(" + 1;\n");
                total++;
            }
        }
        // v1 exists whenever total > 0, since i = 1 is never a comment line.
        out.append("    return ").append(total > 0 ? "v1 - 2" : "0").append(";\n");
        out.append("}\n");
        return out.toString();
    }
}
