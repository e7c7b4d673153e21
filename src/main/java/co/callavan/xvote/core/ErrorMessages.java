/*
 * Holds the six failure answers a command can send, each a Message template, with the @Comment
 * lines kept beside each component for the config file; DEFAULTS gives a ready set of templates
 * for them.
 */
package co.callavan.xvote.core;

import co.callavan.xvote.core.config.Comment;
import co.callavan.xvote.core.text.Message;

/** What a command answers when it can't do what was asked. */
public record ErrorMessages(
    @Comment("Something broke; the console says what.") Message failed,
    @Comment("The sender may not use the command.") Message noPermission,
    @Comment("The console ran a command only players can use.") Message playersOnly,
    @Comment("The command was typed wrong. <usage> is how to type it.") Message usage,
    @Comment("<value> was given where a number goes.") Message notANumber,
    @Comment("A number outside <min> to <max>.") Message outOfRange) {

  /**
   * The arguments follow the components' order, from failed to outOfRange, so moving one would put
   * its text under another key.
   */
  public static final ErrorMessages DEFAULTS =
      new ErrorMessages(
          Message.of("<prefix><error>Something went wrong.</error> The console says what."),
          Message.of("<prefix><error>You can't use that.</error>"),
          Message.of("<prefix><error>Only players can use that.</error>"),
          Message.of("<prefix><error>Usage:</error> <usage>"),
          Message.of("<prefix><error><value> isn't a number.</error>"),
          Message.of("<prefix><error>Pick a number from <min> to <max>.</error>"));
}
