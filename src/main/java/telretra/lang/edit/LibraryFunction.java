package telretra.lang.edit;

/**
 * A function of the bundled headers.
 *
 * @param name      its C name
 * @param signature its declaration, such as {@code int puts(const char *text)}
 * @param docKey    its documentation key: {@code doc.api.<name>} for the bot API, {@code doc.libc.<name>} for the C
 *                  library
 * @param header    the header declaring it, as an include names it, such as {@code telretra/bot.h}
 */
public record LibraryFunction(String name, String signature, String docKey, String header) {
}
