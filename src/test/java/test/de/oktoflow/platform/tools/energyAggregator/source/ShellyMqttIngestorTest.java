/*
 * Exercises the Shelly MQTT ingestor's JSON payload parsing for Gen2 and Gen1 field names, for
 * payloads carrying only one of the two fields, and for malformed input. Each test builds a fresh
 * ingestor and inspects the list returned by parse. The no-op measurement and error consumers are
 * never what gets checked.
 */
package test.de.oktoflow.platform.tools.energyAggregator.source;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;
import de.oktoflow.platform.tools.energyAggregator.source.ShellyMqttIngestor;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ShellyMqttIngestorTest {

    /**
     * LatheNEF400 is the device id every parsed measurement must carry; the broker URL and topic
     * filter play no part in the assertions.
     */
    private static ShellyMqttIngestor newIngestor() {
        return new ShellyMqttIngestor("ShellyPro3EM", "LatheNEF400", "tcp://localhost:1883", "test",
                                      "shellies/shellypro3em/+/emeter/0", 1, m -> {}, t -> {});
    }

    /** Shelly Gen2: total_act_power (W) + total_act (Wh). */
    @Test
    public void testGen2BothFields() throws IOException {
        List<MachineEnergyMeasurement> result = newIngestor().parse("{\"total_act_power\":1310.2,\"total_act\":4590.0}");
        Assert.assertEquals(2, result.size());
        // When both fields are present, power comes first and energy second, and the index-based
        // assertions depend on that order.
        Assert.assertEquals(MeasurementType.CURRENT_POWER, result.get(0).measurementType());
        Assert.assertEquals(1310.2, result.get(0).value(), 1e-9);
        Assert.assertEquals("W", result.get(0).unit());
        Assert.assertEquals(MeasurementType.CUMULATIVE_ENERGY, result.get(1).measurementType());
        Assert.assertEquals(4590.0, result.get(1).value(), 1e-9);
        Assert.assertEquals("Wh", result.get(1).unit());
        Assert.assertEquals("LatheNEF400", result.get(0).deviceId());
        // Successfully parsed readings carry VALID quality.
        Assert.assertEquals(MeasurementQuality.VALID, result.get(0).quality());
    }

    /** Shelly Gen1 fallback: power + total. */
    @Test
    public void testGen1Fallback() throws IOException {
        // The Gen1 names power and total map to the same two types and positions as the Gen2
        // fields.
        List<MachineEnergyMeasurement> result = newIngestor().parse("{\"power\":1500.5,\"total\":123456.7}");
        Assert.assertEquals(2, result.size());
        Assert.assertEquals(1500.5, result.get(0).value(), 1e-9);
        Assert.assertEquals(123456.7, result.get(1).value(), 1e-9);
    }

    @Test
    public void testOnlyPower() throws IOException {
        List<MachineEnergyMeasurement> result = newIngestor().parse("{\"total_act_power\":1310.2}");
        // A missing field yields no entry rather than a placeholder, so the list shrinks to one.
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(MeasurementType.CURRENT_POWER, result.get(0).measurementType());
    }

    @Test
    public void testOnlyEnergy() throws IOException {
        List<MachineEnergyMeasurement> result = newIngestor().parse("{\"total_act\":4590.0}");
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(MeasurementType.CUMULATIVE_ENERGY, result.get(0).measurementType());
    }

    /** Error path: an unparseable payload must surface an IOException. */
    @Test(expected = IOException.class)
    public void testInvalidJsonIsRejected() throws IOException {
        // Malformed JSON must propagate as an IOException, not as an empty list.
        newIngestor().parse("not-json");
    }

}
