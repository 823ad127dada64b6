/*
 * Checks that the aggregator keeps one latest measurement per device and measurement type, and
 * accepts a new value only when its timestamp is strictly later than the stored one. Each test
 * builds a fresh aggregator, feeds it measurements made by the measurement helper and reads
 * results back through the latest helper, so tests share no state. The update return value is
 * checked as the signal of acceptance. Null input and keys with nothing stored are covered as edge
 * cases.
 */
package test.de.oktoflow.platform.tools.energyAggregator.core;

import de.oktoflow.platform.tools.energyAggregator.core.EnergyAggregator;
import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;

import java.time.Instant;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

public class EnergyAggregatorTest {

    /**
     * Device id used by most tests. The different-devices test pairs it with a second id to show
     * that keys stay separate.
     */
    private static final String LATHE = "lathe";

    /**
     * Builds a valid measurement with a fixed source id and parses the timestamp as an ISO-8601
     * instant, so each test only varies device, type, value and time.
     */
    private static MachineEnergyMeasurement measurement(
            final String deviceId,
            final MeasurementType measurementType,
            final double value,
            final String timestamp) {

        // Picks a unit that fits the type: W for current power and Wh for any other type. The
        // assertions in this class compare only values, never units.
        final String unit = measurementType == MeasurementType.CURRENT_POWER
                ? "W"
                : "Wh";

        return new MachineEnergyMeasurement(
                "source-1",
                deviceId,
                measurementType,
                value,
                unit,
                Instant.parse(timestamp),
                MeasurementQuality.VALID);
    }

    private static double latest(
            final EnergyAggregator aggregator,
            final String deviceId,
            final MeasurementType measurementType) {

        final Optional<MachineEnergyMeasurement> measurement =
                aggregator.getLatestMeasurement(deviceId, measurementType);

        // orElseThrow is used instead of a default value, so a missing key fails the calling test
        // with NoSuchElementException rather than comparing against a made-up number.
        return measurement.orElseThrow().value();
    }

    @Test
    public void testFirstMeasurementIsStored() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        Assert.assertEquals(
                500.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);
    }

    /**
     * A later timestamp wins: a 650 reading five minutes after the stored 500 reading replaces it.
     */
    @Test
    public void testNewerMeasurementReplacesExistingMeasurement() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                650.0,
                "2026-10-08T10:05:00Z"));

        Assert.assertEquals(
                650.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);
    }

    /**
     * Arrival order does not decide the winner. The newer 650 reading, stored first, survives a
     * 500 reading that arrives later but is five minutes older.
     */
    @Test
    public void testOlderMeasurementDoesNotReplaceNewerMeasurement() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                650.0,
                "2026-10-08T10:05:00Z"));

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        Assert.assertEquals(
                650.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);
    }

    /**
     * The first reading is accepted and returns true, and a reading five minutes later is also
     * accepted.
     */
    @Test
    public void testUpdateReportsWhetherMeasurementWasAccepted() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        Assert.assertTrue(aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z")));

        Assert.assertTrue(aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                650.0,
                "2026-10-08T10:05:00Z")));

        // This reading is one minute after the first but older than the stored five-minute
        // reading, so it is rejected and returns false.
        Assert.assertFalse(aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                400.0,
                "2026-10-08T10:01:00Z")));
    }

    /**
     * Ties go to the stored value, so replacement needs a strictly later timestamp.
     */
    @Test
    public void testEqualTimestampKeepsExistingMeasurement() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        // A 999 reading with exactly the same instant is refused, and 500 stays stored.
        Assert.assertFalse(aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                999.0,
                "2026-10-08T10:00:00Z")));

        Assert.assertEquals(
                500.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);
    }

    /**
     * Measurements are keyed by device id, so storing a laser reading leaves the lathe reading
     * unchanged.
     */
    @Test
    public void testDifferentDevicesDoNotOverwriteEachOther() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        aggregator.updateMeasurement(measurement(
                "laser",
                MeasurementType.CURRENT_POWER,
                1250.0,
                "2026-10-08T10:05:00Z"));

        Assert.assertEquals(
                500.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);

        Assert.assertEquals(
                1250.0,
                latest(aggregator, "laser", MeasurementType.CURRENT_POWER),
                0.0);
    }

    /**
     * Power and cumulative energy for one device are held under separate keys, and each can be
     * read on its own.
     */
    @Test
    public void testDifferentMeasurementTypesDoNotOverwriteEachOther() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CURRENT_POWER,
                500.0,
                "2026-10-08T10:00:00Z"));

        aggregator.updateMeasurement(measurement(
                LATHE,
                MeasurementType.CUMULATIVE_ENERGY,
                12500.0,
                "2026-10-08T10:05:00Z"));

        Assert.assertEquals(
                500.0,
                latest(aggregator, LATHE, MeasurementType.CURRENT_POWER),
                0.0);

        Assert.assertEquals(
                12500.0,
                latest(aggregator, LATHE, MeasurementType.CUMULATIVE_ENERGY),
                0.0);
    }

    /**
     * A lookup with nothing stored yields an empty Optional rather than null or an exception.
     */
    @Test
    public void testUnknownDeviceReturnsEmpty() {

        final EnergyAggregator aggregator = new EnergyAggregator();

        Assert.assertFalse(aggregator.getLatestMeasurement(
                LATHE,
                MeasurementType.CURRENT_POWER).isPresent());
    }

    /**
     * Passing null must raise NullPointerException instead of being ignored or returning false.
     */
    @Test(expected = NullPointerException.class)
    public void testNullMeasurementIsRejected() {
        new EnergyAggregator().updateMeasurement(null);
    }
}
