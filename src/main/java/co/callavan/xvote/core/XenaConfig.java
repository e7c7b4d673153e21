package co.callavan.xvote.core;

import co.callavan.xvote.core.text.Theme;

/** What the framework reads from a plug-in's config. */
public interface XenaConfig {

  Theme theme();

  ErrorMessages errorMessages();

  UpdateCheckerSettings updateChecker();
}
