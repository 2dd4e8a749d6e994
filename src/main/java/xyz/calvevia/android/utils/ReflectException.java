/*
 * Unchecked exception that wraps an underlying cause, with or without its own message.
 */
package xyz.calvevia.android.utils;

public class ReflectException extends RuntimeException {
  public ReflectException(String s, Throwable cause) {
    // Keeps the given message instead of one built from the cause.
    super(s, cause);
  }

  public ReflectException(Throwable cause) {
    super(cause);
  }
}
