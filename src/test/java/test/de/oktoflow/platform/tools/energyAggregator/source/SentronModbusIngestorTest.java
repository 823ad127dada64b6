/*
 * Tests the Sentron Modbus ingestor's register decoding and its behaviour when polling fails. The
 * two decode helpers rebuild IEEE-754 values from 16-bit registers given most significant word
 * first. The poll test wires list-backed consumers for measurements and errors and checks what a
 * single failed poll delivers to each.
 */
package test.de.oktoflow.platform.tools.energyAggregator.source;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;
import de.oktoflow.platform.tools.energyAggregator.source.SentronModbusIngestor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SentronModbusIngestorTest {

    /** Decoding two registers must round-trip an IEEE-754 float. */
    @Test
    public void testDecodeFloat32RoundTrip() {
        float expected = 842.5f;
        int bits = Float.floatToIntBits(expected);
        // The high word goes first: 842.5f has bits 0x4452A000, so the call receives 0x4452 and
        // then 0xA000.
        Assert.assertEquals(expected, SentronModbusIngestor.decodeFloat32((bits >>> 16) & 0xFFFF, bits & 0xFFFF), 0.0001f);
    }

    @Test
    public void testDecodeFloat64RoundTrip() {
        double expected = 123456.7;
        long bits = Double.doubleToLongBits(expected);
        // Each shift and mask takes one 16-bit word, from most to least significant; the cast to
        // int cannot lose data because each word is at most 0xFFFF.
        double actual = SentronModbusIngestor.decodeFloat64((int) ((bits >>> 48) & 0xFFFF),
                                                            (int) ((bits >>> 32) & 0xFFFF),
                                                            (int) ((bits >>> 16) & 0xFFFF),
                                                            (int) (bits & 0xFFFF));
        Assert.assertEquals(expected, actual, 1e-9);
    }

    /** No Sentron reachable: both measurement types shall arrive as UNAVAILABLE. */
    @Test
    public void testFailingPollEmitsUnavailableForBothTypes() {
        List<MachineEnergyMeasurement> collected = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        SentronModbusIngestor ingestor = new SentronModbusIngestor("SentronPAC", "MarkingLaser", "127.0.0.1", 1, 1, 1000,
                                                                   collected::add, errors::add);

        ingestor.poll();

        // One failed poll yields exactly one reported error and still emits a measurement for each
        // of the two types, so consumers see the outage instead of silence.
        Assert.assertFalse(ingestor.isConnected());
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals(2, collected.size());
        Assert.assertTrue(collected.stream().anyMatch(
            m -> m.measurementType() == MeasurementType.CURRENT_POWER && m.quality() == MeasurementQuality.UNAVAILABLE));
        Assert.assertTrue(collected.stream().anyMatch(
            m -> m.measurementType() == MeasurementType.CUMULATIVE_ENERGY && m.quality() == MeasurementQuality.UNAVAILABLE));
    }

}
