package cn.com.nordeno.yita.store.exceptions;

import cn.com.nordeno.yita.ValidationException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Exception class indicating a container allocation request has been oversubscribed.
 */
@InterfaceAudience.Public
public class ContainerOversubscribedException extends ValidationException {
  /** Constructs an exception instance. */
  @InterfaceAudience.Private
  public ContainerOversubscribedException() {}
  /** Constructs an exception instance with the given {@code message}. */
  @InterfaceAudience.Private
  public ContainerOversubscribedException(String message) {
    // This class carries only a message and has no cause constructor, so a wrapped failure has to
    // be described in the text.
    super(message);
  }
}
