package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.runtime.license.LicenseException;
import cn.com.nordeno.yita.sim.SimulationConfig;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void aStartWithoutLicenceEndsInLicenseException() throws Exception {
        try {
            YITA.initialize(new SimulationConfig(2));
            fail("started without a licence");
        } catch (LicenseException e) {
            assertEquals("YITA License File not found", e.getMessage().trim());
        } finally {
            YITA.shutdown();
        }
        // the failed start leaves no instance behind
        assertEquals(false, YitaForAny.isInitialized());
    }
}
