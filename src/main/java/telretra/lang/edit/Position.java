package telretra.lang.edit;

/**
 * A place in a text, both parts counted from zero.
 *
 * @param line      the line, the first is {@code 0}
 * @param character the character inside the line, the first is {@code 0}
 */
public record Position(int line, int character) {
}
