package co.callavan.xvote.core.command;

import co.callavan.xvote.core.text.Message;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Thrown by a command to stop it; its message goes to the sender. */
public class CommandFailure extends RuntimeException {

  private final transient Message message;
  private final transient TagResolver[] placeholders;

  public CommandFailure(final Message message, final TagResolver... placeholders) {
    // No stack trace: this is an answer to the sender, not a fault.
    super(message.template(), null, false, false);
    this.message = message;
    this.placeholders = placeholders;
  }

  void send(final Audience sender) {
    message.send(sender, placeholders);
  }
}
