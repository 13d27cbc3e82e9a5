package telretra.common.automaton;

/** One piece of a program's console output, and whether it went to stderr. */
public record ConsoleLine(String text, boolean stderr) {
}
