// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** The console: may do anything; what it is told prints as plain text. */
final class Console implements ConsoleCommandSender {

  @Override
  public String getName() {
    return "CONSOLE";
  }

  @Override
  public void sendMessage(final Component message) {
    StandInServer.print(PlainTextComponentSerializer.plainText().serialize(message));
  }

  @Override
  public void sendMessage(final String message) {
    StandInServer.print(message);
  }

  @Override
  public boolean hasPermission(final String name) {
    return true;
  }

  @Override
  public boolean isOp() {
    return true;
  }
}
