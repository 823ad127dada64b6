/*
 * Checks the static mapping from each OpcUaQuality value, and from null, to the OPC UA status code
 * the server publishes.
 */
package test.de.oktoflow.platform.tools.energyAggregator.server;

import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;
import de.oktoflow.platform.tools.energyAggregator.server.EnergyNamespace;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.junit.Assert;
import org.junit.Test;

public class EnergyNamespaceTest {

    /** Each quality, including none, must map to its OPC UA status code. */
    @Test
    public void testQualityMapping() {
        Assert.assertEquals(StatusCode.GOOD.getValue(), EnergyNamespace.toStatusCode(OpcUaQuality.GOOD).getValue());
        Assert.assertEquals(StatusCode.UNCERTAIN.getValue(),
                     EnergyNamespace.toStatusCode(OpcUaQuality.UNCERTAIN).getValue());
        Assert.assertEquals(StatusCodes.Bad_NotConnected,
                     EnergyNamespace.toStatusCode(OpcUaQuality.BAD_NOT_CONNECTED).getValue());
        Assert.assertEquals(StatusCodes.Bad_InvalidArgument,
                     EnergyNamespace.toStatusCode(OpcUaQuality.BAD_INVALID_DATA).getValue());
        // A null quality gets a code of its own that differs from the four mapped qualities.
        Assert.assertEquals(StatusCodes.Bad_NoData,
                     EnergyNamespace.toStatusCode(null).getValue());
    }

}
