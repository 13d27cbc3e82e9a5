// Plain stand-in for the host's ClientInformation.
package net.minecraft.server.level;

/** The settings a client reports to the server. */
public record ClientInformation(String language) {
	public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
