package co.callavan.xvote.core.text;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A message a player reads: a MiniMessage template, decoded against the current theme when it is shown.
 */
public final class Message {

  private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
  /**
   * Every blank template shares this one instance, which is what isEmpty tests.
   */
  private static final Message EMPTY = new Message("");
  /**
   * Volatile so a theme set on one thread is seen by renders on any other.
   */
  private static volatile Theme.Compiled theme = Theme.DEFAULTS.compile();

  private final String template;

  /**
   * The last deserialisation without placeholders. The theme is checked so a theme change invalidates it.
   */
  private volatile Parsed parsed;

  private Message(final String template) {
    this.template = template;
  }

  public static Message of(final String template) {
    // Whitespace alone counts as blank and gives the shared empty message.
    return template.isBlank() ? Message.EMPTY : new Message(template);
  }

  public static Message empty() {
    return Message.EMPTY;
  }

  /**
   * Compiles a theme once, here, rather than per message.
   */
  public static void theme(final Theme theme) {
    Message.theme = theme.compile();
  }

  public String template() {
    return this.template;
  }

  public boolean isEmpty() {
    // An identity check: only blank templates from of() or empty() count as empty.
    return this == Message.EMPTY;
  }

  /**
   * The text for one call, decoded against the current theme.
   *
   * <p>
   * Without placeholders the result is deserialised once per theme and reused.
   */
  public Component render(final TagResolver... placeholders) {
    if (this.isEmpty()) return Component.empty();
    // The theme is read once, so one render never mixes two themes.
    final Theme.Compiled compiled = Message.theme;
    if (placeholders.length > 0) {
      // Placeholders make the result differ per call, so it is not cached.
      return Message.MINI_MESSAGE.deserialize(this.template, TagResolver.resolver(
          compiled.tags(),
          TagResolver.resolver(placeholders)));
    }

    // Theme and component sit in one holder so they are always read as a pair.
    final Parsed parsed = this.parsed;
    // Compared by identity: only the exact compiled theme that produced the component reuses it.
    if (parsed != null && parsed.theme == compiled) {
      return parsed.component;
    }
    final Parsed fresh = new Parsed(compiled, Message.MINI_MESSAGE.deserialize(this.template, compiled.tags()));
    // Two threads may both deserialise at once; each returns its own result and the last write
    // stays.
    this.parsed = fresh;
    return fresh.component;
  }

  /** Renders and sends in one step. */
  public void send(final Audience audience, final TagResolver... placeholders) {
    // An empty message sends nothing, not even a styled blank line.
    if (!this.isEmpty()) audience.sendMessage(this.chat(placeholders));
  }

  /**
   * A message as a line of chat, wrapped in the theme's base style when it has one.
   */
  public Component chat(final TagResolver... placeholders) {
    final Component rendered = this.render(placeholders);
    final Theme.Compiled theme = Message.theme;
    if (theme.base().isEmpty()) return rendered;
    return Component.text().style(theme.base()).append(rendered).build();
  }

  /** {@code equals} covers the template only; the parsed form is derived and may not exist yet. */
  private record Parsed(Theme.Compiled theme, Component component) {}

  @Override
  public boolean equals(final Object other) {
    // Equality ignores the cached parsed form.
    return other instanceof final Message that && this.template.equals(that.template);
  }

  @Override
  public int hashCode() {
    return this.template.hashCode();
  }

  @Override
  public String toString() {
    return this.template;
  }
}
