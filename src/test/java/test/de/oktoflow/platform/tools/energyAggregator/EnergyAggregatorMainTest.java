/*
 * Tests the program start. One Sentron device polls a closed local port, so its failed polls must
 * reach the OPC UA server as Bad_NotConnected, read here through a Milo client. A device of an
 * unknown type must stop the start with a message naming the device.
 */
package test.de.oktoflow.platform.tools.energyAggregator;

import de.oktoflow.platform.tools.energyAggregator.EnergyAggregatorMain;
import de.oktoflow.platform.tools.energyAggregator.server.EnergyNamespace;

import java.util.Properties;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.Assert;
import org.junit.Test;

public class EnergyAggregatorMainTest {

    /**
     * A fixed port for the server under test; the client builds its URL from the same constant.
     */
    private static final int PORT = 4856;

    /**
     * Settings for one device, MarkingLaser, with Modbus keys. For a type other than sentron or
     * shelly the constructor throws before any of the type-specific keys are read.
     */
    private static Properties settings(final String type) {
        Properties settings = new Properties();
        settings.setProperty("opcua.host", "127.0.0.1");
        settings.setProperty("opcua.port", String.valueOf(PORT));
        settings.setProperty("devices", "MarkingLaser");
        settings.setProperty("MarkingLaser.type", type);
        settings.setProperty("MarkingLaser.sourceId", "SentronPAC");
        settings.setProperty("MarkingLaser.host", "127.0.0.1");
        // Nothing listens on port 1, so every poll fails.
        settings.setProperty("MarkingLaser.port", "1");
        settings.setProperty("MarkingLaser.unitId", "1");
        // With 200 ms between polls and the first poll immediate, a failure arrives well within
        // the read loop below.
        settings.setProperty("MarkingLaser.pollIntervalMs", "200");
        return settings;
    }

    @Test
    public void testFailedPollsReachServerAsNotConnected() throws Exception {
        EnergyAggregatorMain program = new EnergyAggregatorMain(settings("sentron"));
        program.start();
        try {
            OpcUaClient client = OpcUaClient.create("opc.tcp://127.0.0.1:" + PORT + "/");
            client.connect().get();
            try {
                // The server assigns the namespace index at run time, so it is looked up by URI.
                UShort index = client.readNamespaceTable().getIndex(EnergyNamespace.NAMESPACE_URI);
                NodeId power = new NodeId(index, "MarkingLaser.AcActivePowerTotal");
                DataValue value = null;
                // Until the first failed poll reaches the server the variable still reads
                // Bad_NoData, so the read repeats up to 50 times, 100 ms apart, about five seconds
                // in all.
                for (int i = 0; i < 50; i++) {
                    // maxAge 0 asks for a fresh value rather than a cached one.
                    value = client.readValue(0, TimestampsToReturn.Both, power).get();
                    if (value.getStatusCode().getValue() == StatusCodes.Bad_NotConnected) {
                        break;
                    }
                    Thread.sleep(100);
                }
                Assert.assertEquals(StatusCodes.Bad_NotConnected, value.getStatusCode().getValue());
            } finally {
                client.disconnect().get();
            }
        } finally {
            // stop runs even if the client or the assertion fails, so the port is freed for the
            // next test.
            program.stop();
        }
    }

    @Test
    public void testUnknownTypeStopsStart() {
        try {
            new EnergyAggregatorMain(settings("plc"));
            Assert.fail("A device of unknown type shall stop the start");
        } catch (IllegalArgumentException e) {
            // The constructor's message is "Unknown type plc of device MarkingLaser", so the
            // device id appears in it.
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("MarkingLaser"));
        }
    }

}
