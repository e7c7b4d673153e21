// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method that takes one event. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

  EventPriority priority() default EventPriority.NORMAL;

  boolean ignoreCancelled() default false;
}
