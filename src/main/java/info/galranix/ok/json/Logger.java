/*
 * Routes errors to a JDK logger named after Parser, as one warning that carries the exception's
 * message.
 */
package info.galranix.ok.json;

import java.util.logging.Level;

/**
 * Reports the errors that Parser recovers from through java.util.logging, at warning level
 */
final class Logger {

  /**
   * Named after Parser rather than this class, so its records share Parser's logger name and level
   * settings.
   */
  private static final java.util.logging.Logger LOGGER =
      java.util.logging.Logger.getLogger(Parser.class.getName());

  /**
   * Passes the exception as the record's throwable, so the stack trace is logged along with the
   * message.
   */
  static void log(final Exception e) {
    LOGGER.log(Level.WARNING, e.getMessage(), e);
  }

  private Logger() {
  }

}
