package cn.com.nordeno.yita.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsAFileWithSubstitutionsAndTypedValues() throws Exception {
        File file = tmp.newFile("site.xml");
        Files.write(file.toPath(), ("<configuration>"
                + "<property name='base'><value>/data/${user.name}</value></property>"
                + "<property name='spill'><value>${base}/spill</value><value>${base}/spill2</value></property>"
                + "<property name='threads'><value>8</value></property>"
                + "<property name='ratio'>0.25</property>"
                + "<property name='on'><value>TRUE</value></property>"
                + "<property name='kind' final='true'><value>java.util.ArrayList</value></property>"
                + "<property name='kind'><value>java.lang.String</value></property>"
                + "<property name='unknown'><value>${no.such.variable}</value></property>"
                + "</configuration>").getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration(false, file);

        String base = "/data/" + System.getProperty("user.name");
        assertEquals(base, conf.getString("base"));
        assertEquals(base + "/spill", conf.getValues("spill").get(0).get());
        assertEquals(base + "/spill2", conf.getValues("spill").get(1).get());
        assertEquals("${base}/spill", conf.getRawValue("spill").get());
        assertEquals(8, conf.getInt("threads"));
        assertEquals(3L, conf.getLong("missing", 3L));
        assertEquals(0.25, conf.getDouble("ratio"), 0);
        assertTrue(conf.getBoolean("on"));
        // the final property keeps its first value
        assertEquals(java.util.ArrayList.class, conf.getClass("kind", java.util.List.class, null));
        assertEquals("${no.such.variable}", conf.getString("unknown"));
    }

    @Test
    public void anEmptyImportIsSkipped() throws Exception {
        File file = tmp.newFile("empty-import.xml");
        Files.write(file.toPath(), ("<configuration><import/>"
                + "<property name='threads'><value>8</value></property>"
                + "</configuration>").getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration(false, file);
        assertEquals(8, conf.getInt("threads"));
    }
}
