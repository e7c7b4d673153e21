package co.callavan.xvote.core.text;

import co.callavan.xvote.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The server's colours and the look of its messages.
 *
 * <p>The base colour is what a message is written in; the rest are named tags
 * the messages use. {@code prefix} starts the default messages and may use the
 * named tags itself. A blank prefix leaves the messages bare.
 */
public record Theme(
    @Comment({"<prefix> starts the default messages. Make it your server's name, such as",
        "\"<dark_gray>[<gradient:#B48CFF:#5EE08A>MyServer</gradient>]</dark_gray> \", or blank for none."})
    String prefix,
    @Comment("The colour of message text that has no tag of its own.") TextStyle base,
    @Comment("<highlight>: names and values, such as a player or a speed.") TextStyle highlight,
    @Comment("<success>: something turned on or done.") TextStyle success,
    @Comment("<error>: something refused or turned off.") TextStyle error) {

  /** The stock theme. */
  public static final Theme DEFAULTS = new Theme(
      "<#B48CFF>»</#B48CFF> ", TextStyle.parse("<gray>"),
      TextStyle.parse("<#B48CFF>"), TextStyle.parse("<#5EE08A>"),
      TextStyle.parse("<#FF6B6B>"));

  /** Resolvers for the named tags and the prefix, and the colour messages take where there is none. */
  record Compiled(TagResolver tags, Style base) {}

  // The prefix is rendered once, with only the named tags, so a prefix may use highlight, success
  // and error but cannot refer to itself.
  Compiled compile() {
    final TagResolver tags =
        TagResolver.resolver(
            style("highlight", highlight), style("success", success), style("error", error));
    // An empty prefix becomes an empty component, so a message that uses the prefix tag still
    // resolves and shows nothing before its text.
    final Component rendered =
        prefix.isEmpty() ? Component.empty() : MiniMessage.miniMessage().deserialize(prefix, tags);
    // The prefix placeholder is added after rendering, next to the named tags, so every message
    // can use both.
    return new Compiled(
        TagResolver.resolver(tags, Placeholder.component("prefix", rendered)), base.style());
  }

  /** A tag that paints with {@code with}. */
  private static TagResolver style(final String tag, final TextStyle with) {
    // The theme style is merged onto the tagged text, so a highlight tag adds its colour to
    // whatever it wraps.
    return TagResolver.resolver(tag, Tag.styling(builder -> builder.merge(with.style())));
  }
}
