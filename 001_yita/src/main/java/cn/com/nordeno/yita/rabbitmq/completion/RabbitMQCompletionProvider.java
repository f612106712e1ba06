/*
 * Creates a RabbitMQ completion tracker for a slave, passing it the framework-injected shared
 * RabbitMQConnection and the slave's ID, which the tracker uses as the key of its broadcast
 * consumer.
 */
package cn.com.nordeno.yita.rabbitmq.completion;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.completion.spi.CompletionServicesProvider;
import cn.com.nordeno.yita.completion.spi.CompletionTracker;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.rabbitmq.RabbitMQConnection;
import cn.com.nordeno.yita.spi.annotations.YitaService;

@InterfaceAudience.Private
public class RabbitMQCompletionProvider extends CompletionServicesProvider {

  @YitaService.Inject
  public RabbitMQConnection connection;

  @Override
  public CompletionTracker newCompletionTracker(YitaSlave slave) throws Exception {
    return new RabbitMQCompletionTracker(connection, slave.getID());
  }
}
