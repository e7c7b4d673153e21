// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import org.bukkit.Material;

/** An amount of one item type, with its data components kept as the text /give takes. */
public class ItemStack implements Cloneable {

  /** Starts the byte form, so other bytes are refused. */
  private static final int MAGIC = 0x58495331;

  private Material type;
  private int amount;
  private String components;

  /** Stand-in only: {@code components} is the bracketed part of /give, e.g. {@code [enchantments={sharpness:3}]}. */
  public ItemStack(final Material type, final int amount, final String components) {
    this.type = Objects.requireNonNull(type, "type");
    this.amount = amount;
    this.components = components == null ? "" : components;
  }

  public Material getType() {
    return this.type;
  }

  public int getAmount() {
    return this.amount;
  }

  public void setAmount(final int amount) {
    this.amount = amount;
  }

  public int getMaxStackSize() {
    return this.type.getMaxStackSize();
  }

  /** The same item, whatever the amount. */
  public boolean isSimilar(final ItemStack other) {
    return other != null && other.type == this.type && other.components.equals(this.components);
  }

  /** The item in a byte form of this stand-in's own. */
  public byte[] serializeAsBytes() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(MAGIC);
      out.writeUTF(this.type.name());
      out.writeInt(this.amount);
      out.writeUTF(this.components);
    } catch (final IOException impossible) {
      throw new IllegalStateException(impossible);
    }
    return bytes.toByteArray();
  }

  /** @throws IllegalArgumentException when the bytes aren't an item */
  public static ItemStack deserializeBytes(final byte[] bytes) {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (in.readInt() != MAGIC) throw new IllegalArgumentException("not an item");
      final Material type = Material.valueOf(in.readUTF());
      return new ItemStack(type, in.readInt(), in.readUTF());
    } catch (final IOException bad) {
      throw new IllegalArgumentException("not an item: " + bad.getMessage(), bad);
    }
  }

  @Override
  public ItemStack clone() {
    try {
      return (ItemStack) super.clone();
    } catch (final CloneNotSupportedException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof final ItemStack that && this.isSimilar(that) && that.amount == this.amount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.type, this.amount, this.components);
  }

  /** As /give writes it, with the amount first: {@code 3 diamond}. */
  @Override
  public String toString() {
    return this.amount + " " + this.type.name().toLowerCase(Locale.ROOT) + this.components;
  }
}
