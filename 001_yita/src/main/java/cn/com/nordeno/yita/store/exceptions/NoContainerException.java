package cn.com.nordeno.yita.store.exceptions;

import cn.com.nordeno.yita.ValidationException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Exception class indicating that no container is available.
 */
@InterfaceAudience.Public
public class NoContainerException extends ValidationException {
  /** Constructor for exception with no message or cause. */
  @InterfaceAudience.Private
  public NoContainerException() {}
  /** Constructor for exception with a message. */
  @InterfaceAudience.Private
  public NoContainerException(String message) {
    // Handlers that catch the ValidationException base type also receive this case.
    super(message);
  }
}
