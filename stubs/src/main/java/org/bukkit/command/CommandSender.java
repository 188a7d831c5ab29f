// Stand-in for the Bukkit API: the console or a player running a command.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Set;

public class CommandSender {

    private final String name;
    private final Set<String> permissions;
    private final PrintStream out;

    /** With null permissions the sender holds every permission, as the console does. */
    public CommandSender(String name, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() { return name; }

    public boolean hasPermission(String permission) { return permissions == null || permissions.contains(permission); }

    /** Prints the message on the server's output, colour codes left out as a console does. */
    public void sendMessage(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }
}
