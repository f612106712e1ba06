/*
 * Supplies the RabbitMQ-backed input and output connectors for a slave, handing each one the
 * shared RabbitMQConnection that the service framework injects into the public field.
 */
package cn.com.nordeno.yita.rabbitmq.bin;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.bin.spi.BinServicesProvider;
import cn.com.nordeno.yita.bin.spi.InputConnector;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.rabbitmq.RabbitMQConnection;
import cn.com.nordeno.yita.spi.annotations.YitaService;

@InterfaceAudience.Private
public final class RabbitMQConnectorProvider extends BinServicesProvider {

  @YitaService.Inject
  public RabbitMQConnection connection;

  @Override
  public InputConnector newInputConnector(YitaSlave slave) throws Exception {
    return new RabbitMQInputConnector(connection);
  }

  @Override
  public OutputConnector newOutputConnector(YitaSlave slave) throws Exception {
    // The output connector also takes the slave, because it builds its routing keys from the
    // slave's workflow and partition allocation.
    return new RabbitMQOutputConnector(connection, slave);
  }
}
