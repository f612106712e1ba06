package cn.com.nordeno.yita.runtime.messaging;

import cn.com.nordeno.yita.bin.spi.OutputConnector;

import java.io.OutputStream;

public class BinWriter {
    private OutputConnector connector;

    private int flowThreadId;

    public BinWriter(int flowThreadId, OutputConnector connector) {
        this.connector = connector;
        this.flowThreadId = flowThreadId;
    }

    public void write(MessageDispatcher.MessageType type, int flowletId, int partitionId, byte[] data) {
        try {
            // Each message gets its own stream, closed after the whole payload is written. A
            // failure is thrown to the caller.
            try (OutputStream outputStream = connector.getOutputStream(type, flowThreadId, flowletId, partitionId)) {
                outputStream.write(data, 0, data.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
