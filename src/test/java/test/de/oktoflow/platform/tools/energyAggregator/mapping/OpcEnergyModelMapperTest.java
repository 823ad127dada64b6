/*
 * Checks how one device measurement is turned into an update for an OPC UA energy model. The
 * measurement type selects the target variable name, kilo units are scaled to base units, the
 * measurement quality becomes an OPC UA quality, and the timestamp and device id pass through. The
 * map helper fixes source, device and timestamp, so each test varies only type, value, unit and
 * quality. Units or types the mapper does not support are expected to be rejected with
 * IllegalArgumentException.
 */
package test.de.oktoflow.platform.tools.energyAggregator.mapping;

import de.oktoflow.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper;
import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;
import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;

import java.time.Instant;

import org.junit.Assert;
import org.junit.Test;

public class OpcEnergyModelMapperTest {

    /**
     * One fixed instant is shared by all measurements, so tests can assert that the update carries
     * the same timestamp.
     */
    private static final Instant TIMESTAMP =
            Instant.parse("2026-10-11T14:00:00Z");

    /**
     * JUnit 4 creates a new test instance for each test method, so this mapper carries no state
     * from one test to the next.
     */
    private final OpcEnergyModelMapper mapper =
            new OpcEnergyModelMapper();

    /**
     * Wraps the arguments in a measurement with fixed source, device and timestamp, and returns
     * whatever the mapper produces.
     */
    private MappedModelUpdate map(
            final MeasurementType measurementType,
            final double value,
            final String unit,
            final MeasurementQuality quality) {

        return mapper.map(new MachineEnergyMeasurement(
                "shelly-1",
                "lathe",
                measurementType,
                value,
                unit,
                TIMESTAMP,
                quality));
    }

    @Test
    public void testCurrentPowerInWatts() {

        final MappedModelUpdate update =
                map(MeasurementType.CURRENT_POWER, 500.0, "W", MeasurementQuality.VALID);

        Assert.assertEquals("AcActivePowerTotal", update.target());
        Assert.assertEquals(500.0, update.value(), 0.0);
        Assert.assertEquals("W", update.unit());
        Assert.assertEquals(TIMESTAMP, update.timestamp());
        Assert.assertEquals(OpcUaQuality.GOOD, update.quality());
    }

    @Test
    public void testCurrentPowerInKilowattsIsConvertedToWatts() {

        final MappedModelUpdate update =
                map(MeasurementType.CURRENT_POWER, 1.25, "kW", MeasurementQuality.VALID);

        Assert.assertEquals("AcActivePowerTotal", update.target());
        // Kilowatts are scaled by 1000: 1.25 kW becomes 1250.0, and the unit is reported as W.
        Assert.assertEquals(1250.0, update.value(), 0.0);
        Assert.assertEquals("W", update.unit());
    }

    @Test
    public void testCumulativeEnergyInWattHours() {

        final MappedModelUpdate update =
                map(MeasurementType.CUMULATIVE_ENERGY, 12500.0, "Wh", MeasurementQuality.VALID);

        Assert.assertEquals("AcActiveEnergyTotalImportLp", update.target());
        Assert.assertEquals(12500.0, update.value(), 0.0);
        Assert.assertEquals("Wh", update.unit());
    }

    /**
     * Energy in kWh is scaled the same way: 12.5 kWh maps to 12500.0 Wh, under the same target as
     * a reading already given in Wh.
     */
    @Test
    public void testCumulativeEnergyInKilowattHoursIsConvertedToWattHours() {

        final MappedModelUpdate update =
                map(MeasurementType.CUMULATIVE_ENERGY, 12.5, "kWh", MeasurementQuality.VALID);

        Assert.assertEquals("AcActiveEnergyTotalImportLp", update.target());
        Assert.assertEquals(12500.0, update.value(), 0.0);
        Assert.assertEquals("Wh", update.unit());
    }

    /**
     * Each of the four measurement qualities must map to its own OPC UA quality. The value and
     * unit stay fixed, so only the quality varies.
     */
    @Test
    public void testQualityMapping() {

        Assert.assertEquals(
                OpcUaQuality.GOOD,
                map(MeasurementType.CURRENT_POWER, 1.0, "W", MeasurementQuality.VALID)
                        .quality());

        Assert.assertEquals(
                OpcUaQuality.UNCERTAIN,
                map(MeasurementType.CURRENT_POWER, 1.0, "W", MeasurementQuality.STALE)
                        .quality());

        Assert.assertEquals(
                OpcUaQuality.BAD_NOT_CONNECTED,
                map(MeasurementType.CURRENT_POWER, 1.0, "W", MeasurementQuality.UNAVAILABLE)
                        .quality());

        Assert.assertEquals(
                OpcUaQuality.BAD_INVALID_DATA,
                map(MeasurementType.CURRENT_POWER, 1.0, "W", MeasurementQuality.INVALID)
                        .quality());
    }

    /**
     * MW is expected to be refused with IllegalArgumentException rather than passed through
     * unscaled. The next test expects the same for MWh.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testUnsupportedPowerUnitIsRejected() {
        map(MeasurementType.CURRENT_POWER, 1.0, "MW", MeasurementQuality.VALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testUnsupportedEnergyUnitIsRejected() {
        map(MeasurementType.CUMULATIVE_ENERGY, 1.0, "MWh", MeasurementQuality.VALID);
    }

    /**
     * A null measurement type is expected to raise IllegalArgumentException, not
     * NullPointerException, because no target can be chosen without a type.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testMissingMeasurementTypeIsRejected() {
        map(null, 500.0, "W", MeasurementQuality.VALID);
    }

    /**
     * The two measurements use different source ids, device ids, types and kilo units. This shows
     * that the update's device id comes from the measurement's device field for both targets.
     */
    @Test
    public void testDeviceIdIsPreserved() {

        final MachineEnergyMeasurement powerMeasurement =
                new MachineEnergyMeasurement(
                        "SentronPAC",
                        "MarkingLaser",
                        MeasurementType.CURRENT_POWER,
                        1.25,
                        "kW",
                        TIMESTAMP,
                        MeasurementQuality.VALID);

        final MachineEnergyMeasurement energyMeasurement =
                new MachineEnergyMeasurement(
                        "ShellyPro3EM",
                        "LatheNEF400",
                        MeasurementType.CUMULATIVE_ENERGY,
                        12.5,
                        "kWh",
                        TIMESTAMP,
                        MeasurementQuality.VALID);

        Assert.assertEquals("MarkingLaser", mapper.map(powerMeasurement).deviceId());
        Assert.assertEquals("LatheNEF400", mapper.map(energyMeasurement).deviceId());
    }
}
