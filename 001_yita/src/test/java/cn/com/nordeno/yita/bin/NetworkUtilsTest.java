package cn.com.nordeno.yita.bin;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.util.GrowableShortArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Routes keep partitions up to 65535 and serialization ids up to 255 through the bin headers. */
public class NetworkUtilsTest {

    static Route route(int partition, int key, int value) {
        Route route = new Route();
        route.destFlowletID = 1000;
        route.destPartitionID = partition;
        route.destPortID = 63;
        route.keyID = key;
        route.valueID = value;
        return route;
    }

    @Test
    public void kvInfoKeepsHighPartitionsAndIds() throws Exception {
        GrowableShortArray kvInfo = new GrowableShortArray(3);
        NetworkUtils.writeKVInfo(route(40000, 200, 129), kvInfo);
        Route back = new Route();
        NetworkUtils.readKVInfo(0, back, kvInfo);
        assertEquals(40000, back.destPartitionID);
        assertEquals(1000, back.destFlowletID);
        assertEquals(63, back.destPortID);
        assertEquals(200, back.keyID);
        assertEquals(129, back.valueID);
    }

    @Test
    public void packetHeaderKeepsHighIds() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NetworkUtils.writePacketHeader(out, route(0, 200, 129), IndexedOutputBuffer.BinContentType.values()[0]);
        Route back = new Route();
        NetworkUtils.readPacketHeader(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), back);
        assertEquals(63, back.destPortID);
        assertEquals(200, back.keyID);
        assertEquals(129, back.valueID);
    }

    @Test
    public void kvHeaderSizeReadsBackFromAnArray() throws Exception {
        Route route = route(0, 1, 1);
        route.hasParent = true;
        route.trackingParentType = Route.ParentType.ACK_PARENT_TYPE;
        byte[] header = NetworkUtils.writeKVHeader(new byte[64], route);
        assertEquals(55, header.length);
        assertEquals(55, NetworkUtils.readKVHeaderSize(header, 0));
    }
}
