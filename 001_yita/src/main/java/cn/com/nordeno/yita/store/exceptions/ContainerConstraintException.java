package cn.com.nordeno.yita.store.exceptions;

import cn.com.nordeno.yita.ValidationException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Exception class indicating that a container constraint of a store was violated.
 */
@InterfaceAudience.Public
public class ContainerConstraintException extends ValidationException {
  /** Constructs an exception instance with the given {@code message}. */
  @InterfaceAudience.Private
  public ContainerConstraintException(String message) {
    // Both constructors are marked private-audience, so callers catch this as a
    // ValidationException subtype but are not expected to construct it.
    super(message);
  }
  /** Constructs an exception instance with the given {@code cause}. */
  @InterfaceAudience.Private
  public ContainerConstraintException(Throwable cause) {
    super(cause);
  }
}
