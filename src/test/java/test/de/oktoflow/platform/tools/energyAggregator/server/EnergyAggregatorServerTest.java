/*
 * Starts an OPC UA energy aggregator server for two devices on a fixed local port and checks its
 * running state, endpoint URL and namespace size. It then applies one update for a configured
 * device, expects an update for an unconfigured device to be rejected, and stops the server.
 */
package test.de.oktoflow.platform.tools.energyAggregator.server;

import de.oktoflow.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;
import de.oktoflow.platform.tools.energyAggregator.server.EnergyAggregatorServer;
import de.oktoflow.platform.tools.energyAggregator.server.UnknownTargetException;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class EnergyAggregatorServerTest {

    private static final int PORT = 4855;

    @Test
    public void testServerLifecycle() throws IOException, InterruptedException, UnknownTargetException {
        EnergyAggregatorServer server = new EnergyAggregatorServer("127.0.0.1", PORT, List.of("Lathe", "Laser"));

        // Construction alone must not start the server; start has to be called explicitly.
        Assert.assertFalse(server.isRunning());
        server.start();
        try {
            Assert.assertTrue(server.isRunning());
            Assert.assertEquals("opc.tcp://127.0.0.1:" + PORT + "/", server.getEndpointUrl());
            // Two variables are expected for each of the two configured devices.
            Assert.assertEquals(2 * 2, server.getNamespace().size());

            server.applyUpdate(new MappedModelUpdate("Lathe", "AcActivePowerTotal", 500.0, "W",
                                                     Instant.now(), OpcUaQuality.GOOD));

            try {
                server.applyUpdate(new MappedModelUpdate("Drill", "AcActivePowerTotal", 1.0, "W",
                                                         Instant.now(), OpcUaQuality.GOOD));
                Assert.fail("Unknown device shall be rejected");
            }
            catch (UnknownTargetException e) {
                // The rejected target is reported as device and variable joined by a dot.
                Assert.assertEquals("Drill.AcActivePowerTotal", e.getTarget());
            }
        }
        finally {
            // Stopping in finally releases the port even when an assertion inside fails, so later
            // runs can bind it again.
            server.stop();
        }
        Assert.assertFalse(server.isRunning());
    }

}
