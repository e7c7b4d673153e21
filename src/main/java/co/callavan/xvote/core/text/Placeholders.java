package co.callavan.xvote.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Helpers for the placeholders handed to {@link Message#render}.
 *
 * <p>
 * Text arrives {@code unparsed}, so a value never chooses the markup that renders around it. Components travel as they are.
 */
public final class Placeholders {

  private Placeholders() {}

  public static TagResolver text(final String name, final Object value) {
    // String.valueOf turns null into "null" and any object into its text.
    return Placeholder.unparsed(name, String.valueOf(value));
  }

  public static TagResolver component(final String name, final Component value) {
    return Placeholder.component(name, value);
  }

  /**
   * A placeholder for use inside tag arguments such as {@code <click>} and {@code <hover>}.
   *
   * <p>
   * The value is escaped and then substituted into the template before it is parsed, so its own tags stay plain text.
   */
  public static TagResolver click(final String name, final String value) {
    // Unlike the unparsed text placeholder, this value is placed into tag arguments, so escaping
    // is what keeps it literal.
    return TagResolver.resolver(name, Tag.preProcessParsed(MiniMessage.miniMessage().escapeTags(value)));
  }
}
