// Plain stand-in for the host's Identifier.
package net.minecraft.resources;

/** A {@code namespace:path} id. */
public record Identifier(String namespace, String path) implements Comparable<Identifier> {
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

	/** {@code text} as {@code namespace:path}; no colon means the default namespace. */
	public static Identifier parse(String text) {
		int colon = text.indexOf(':');
		// Unlike the game, accepts any characters without throwing.
		return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
	}

	public String getNamespace() { return namespace; }

	public String getPath() { return path; }

	public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }

	public String toString() { return namespace + ":" + path; }
}
