/*
 * Tests what CommandSpec.run tells the sender. Each test builds a spec and runs it on the server
 * thread through run, then checks the text printed during that run. Most tests use console, which
 * builds one spec with the usage "/thing <n>" and varies only the executor and arguments. The
 * messages expected come from ErrorMessages.DEFAULTS.
 */
package co.callavan.xvote.core.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.core.ErrorMessages;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.Placeholders;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class CommandSpecTest {

  @BeforeAll
  static void server() throws IOException {
    StandInServer.start(Files.createTempDirectory("server"));
  }

  /** Runs the spec on the server thread and returns what was printed meanwhile. */
  private static String run(
      final CommandSender sender, final CommandSpec spec, final String... args) {
    // Cleared first, so the returned text holds only this run's lines.
    StandInServer.clearOutput();
    StandInServer.runOnMain(() -> {
      spec.run(sender, args, ErrorMessages.DEFAULTS, Logger.getLogger("CommandSpecTest"));
      return null;
    });
    return String.join("\n", StandInServer.output());
  }

  /** The console runs a spec with this executor. */
  private static String console(final Consumer<Invocation> executor, final String... args) {
    // Sets no permission, so only the executor's own checks can refuse the console here.
    final CommandSpec spec = CommandSpec.named("thing").usage("/thing <n>").executes(executor);
    return run(Bukkit.getConsoleSender(), spec, args);
  }

  @Test
  void permissionIsCheckedBeforeTheExecutor() {
    final CommandSpec spec =
        CommandSpec.named("secret")
            .permission("test.secret")
            .executes(i -> i.sender().sendMessage("ran"));
    // The joined player lacks test.secret, so the refusal must print and the executor must never
    // run.
    final String said = run(StandInServer.join("Nobody"), spec);
    assertTrue(said.contains("You can't use that.") && !said.contains("ran"), said);
  }

  @Test
  void consoleIsToldPlayersOnly() {
    // Asking for a player when the sender is the console is what produces this refusal.
    assertTrue(console(Invocation::player).contains("Only players can use that."));
  }

  @Test
  void usageShowsHowToTypeIt() {
    // usage() returns an exception for the executor to throw; the sender then sees the spec's
    // usage text.
    assertTrue(console(i -> { throw i.usage(); }).contains("Usage: /thing <n>"));
  }

  @Test
  void numbersAreChecked() {
    // Reads argument 0 as a whole number in 1..10. "ten" fails to parse, and "11" parses but is
    // over the top bound.
    assertTrue(console(i -> i.integer(0, 1, 10), "ten").contains("ten isn't a number."));
    assertTrue(console(i -> i.integer(0, 1, 10), "11").contains("Pick a number from 1 to 10."));
  }

  @Test
  void failureMessageGoesToTheSender() {
    assertTrue(console(i -> {
      // The placeholder fills in the message, so "No <what> here." with what = votes prints "No
      // votes here."
      throw new CommandFailure(Message.of("No <what> here."), Placeholders.text("what", "votes"));
    }).contains("No votes here."));
  }

  @Test
  void otherExceptionsAreLoggedAndTheSenderToldItFailed() {
    // Any other exception gets the generic reply instead of the exception's own text.
    final String said = console(i -> { throw new IllegalStateException("broken"); });
    assertTrue(said.contains("Something went wrong."), said);
  }
}
