// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/** A player the console made join; what they are told prints as {@code [Name] text}. */
final class StandInPlayer implements Player {

  private final Host host;
  private final UUID id;
  private final String name;
  private final Slots inventory;
  private final EntityScheduler scheduler;
  private volatile boolean online = true;

  StandInPlayer(final Host host, final UUID id, final String name, final Slots inventory) {
    this.host = host;
    this.id = id;
    this.name = name;
    this.inventory = inventory;
    this.scheduler = host.ticks().entity(this);
  }

  void left() {
    this.online = false;
  }

  private void print(final String text) {
    // Nothing reaches a player who has left.
    if (this.online) StandInServer.print("[" + this.name + "] " + text);
  }

  @Override
  public UUID getUniqueId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public boolean isOnline() {
    return this.online;
  }

  @Override
  public void sendMessage(final Component message) {
    this.print(PlainTextComponentSerializer.plainText().serialize(message));
  }

  @Override
  public void sendMessage(final String message) {
    this.print(message);
  }

  @Override
  public void playSound(final Sound sound) {
    this.print("(sound " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch() + ")");
  }

  @Override
  public void playSound(final Sound sound, final Sound.Emitter emitter) {
    // The emitter is ignored and the sound prints like any other, whereas Adventure plays it from
    // the emitter's position.
    this.playSound(sound);
  }

  @Override
  public boolean hasPermission(final String permission) {
    return this.host.plugins().has(this.isOp(), permission);
  }

  @Override
  public boolean isOp() {
    return this.host.isOp(this.id);
  }

  @Override
  public EntityScheduler getScheduler() {
    return this.scheduler;
  }

  @Override
  public PlayerInventory getInventory() {
    return this.inventory;
  }

  @Override
  public boolean canSee(final Player player) {
    // Always true because hidden players aren't tracked, whereas on Paper a player hidden with
    // hidePlayer gives false.
    return true;
  }

  @Override
  public String toString() {
    return "StandInPlayer{name=" + this.name + "}";
  }
}
