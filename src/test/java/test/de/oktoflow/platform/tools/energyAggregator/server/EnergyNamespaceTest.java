/*
 * Checks the static mapping from each OpcUaQuality value, and from null, to the OPC UA status code
 * the server publishes.
 */
package test.de.oktoflow.platform.tools.energyAggregator.server;

import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;
import de.oktoflow.platform.tools.energyAggregator.server.EnergyNamespace;

import org.junit.Assert;
import org.junit.Test;

public class EnergyNamespaceTest {

    /** Each quality, including none, must map to its OPC UA status code. */
    @Test
    public void testQualityMapping() {
        // getValue is compared as a long, so the expected codes are written as unsigned 32-bit
        // values.
        Assert.assertEquals(0L, EnergyNamespace.toStatusCode(OpcUaQuality.GOOD).getValue());
        Assert.assertEquals(1073741824L, EnergyNamespace.toStatusCode(OpcUaQuality.UNCERTAIN).getValue());
        Assert.assertEquals(2156527616L,
                     EnergyNamespace.toStatusCode(OpcUaQuality.BAD_NOT_CONNECTED).getValue());
        Assert.assertEquals(2158690304L,
                     EnergyNamespace.toStatusCode(OpcUaQuality.BAD_INVALID_DATA).getValue());
        // A null quality gets a code of its own that differs from the four mapped qualities.
        Assert.assertEquals(2157641728L,
                     EnergyNamespace.toStatusCode(null).getValue());
    }

}
