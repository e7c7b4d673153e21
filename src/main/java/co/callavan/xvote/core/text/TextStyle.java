package co.callavan.xvote.core.text;

import co.callavan.xvote.core.config.Codec;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A run of message tags such as {@code <gray>}, parsed and checked for what they may carry.
 *
 * <p>
 * Only colours and decorations are allowed: no gradients, rainbows, clicks or hovers.
 */
public final class TextStyle {

  /**
   * Nothing added.
   */
  public static final TextStyle NONE = new TextStyle("", Style.empty());

  /**
   * A private-use character written after the tags to see which style they give it.
   */
  private static final String MARK = "\uE000";

  public static final Codec<TextStyle> CODEC = new Codec<>() {

    @Override
    public TextStyle decode(final Object value) {
      return TextStyle.parse(value.toString());
    }

    @Override
    public Object encode(final TextStyle style) {
      return style.tags;
    }
  };

  private final String tags;
  private final Style style;

  private TextStyle(final String tags, final Style style) {
    this.tags = tags;
    this.style = style;
  }

  public String tags() {
    return this.tags;
  }

  public Style style() {
    return this.style;
  }

  /**
   * From tags ({@code <gray>}) or from words ({@code gray bold}); a leading {@code <} is all that marks which.
   */
  public static TextStyle parse(final String input) {
    final String text = input.trim();
    if (text.isEmpty()) return TextStyle.NONE;

    // Words become tags, e.g. "gray bold" becomes "<gray><bold>".
    final String tags = text.startsWith("<") ? text : '<' + String.join("><", text.split("\\s+")) + '>';

    // Two marks, so a gradient or rainbow shows up as two different styles.
    final Component parsed = MiniMessage.miniMessage().deserialize(tags + TextStyle.MARK + TextStyle.MARK);

    // Unknown tags stay in the text, so anything besides the two marks means the input was not all
    // tags.
    final String leftover = PlainTextComponentSerializer.plainText().serialize(parsed);
    if (!leftover.equals(TextStyle.MARK + TextStyle.MARK)) {
      throw new IllegalArgumentException("isn't a colour or style, such as <gray> or <#B48CFF><bold>");
    }

    final List<Style> onMark = new ArrayList<>();
    TextStyle.collectMarkStyles(parsed, Style.empty(), onMark);
    // More than one distinct style across the marks means they are coloured differently, as a
    // gradient or rainbow would be.
    if (onMark.stream().distinct().count() > 1) {
      throw new IllegalArgumentException("can't be a gradient or rainbow; put those in the prefix or a message instead");
    }

    // With no mark found the style is empty.
    final Style style = onMark.isEmpty() ? Style.empty() : onMark.getFirst();
    if (style.clickEvent() != null || style.hoverEvent() != null || style.insertion() != null) {
      throw new IllegalArgumentException("can only be colours and decorations, not clicks or hovers");
    }
    // The trimmed input is stored as written, tags or words, so encoding gives the user's own form
    // back.
    return new TextStyle(text, style);
  }

  /**
   * Collects the effective style of every mark in the component tree.
   */
  private static void collectMarkStyles(final Component component, final Style inherited, final List<Style> out) {
    // A component's own style wins; only the fields it lacks come from its parent.
    final Style effective = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
    if (component instanceof final TextComponent text) {
      // One entry per mark, so two marks in one component still add two styles.
      text.content().chars().filter(ch -> ch == MARK.charAt(0)).forEach(ch -> out.add(effective));
    }
    for (final Component child : component.children()) {
      TextStyle.collectMarkStyles(child, effective, out);
    }
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof final TextStyle that && this.tags.equals(that.tags);
  }

  @Override
  public int hashCode() {
    return this.tags.hashCode();
  }

  @Override
  public String toString() {
    return this.tags;
  }
}
