package co.callavan.xvote.core;

/** A part of a plug-in that setup names; enabled once, and disabled when it is no longer named. */
public interface Module {

  void enable();

  void disable();
}
