/*
 * Checks the measurement model's one rule: a measurement without a device id or without a
 * timestamp is refused when it is built.
 */
package test.de.oktoflow.platform.tools.energyAggregator.model;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;

import java.time.Instant;

import org.junit.Assert;
import org.junit.Test;

public class MachineEnergyMeasurementTest {

    @Test
    public void testDeviceIdAndTimestampRequired() {
        Assert.assertThrows(NullPointerException.class, () -> new MachineEnergyMeasurement("ShellyPro3EM", null,
                MeasurementType.CURRENT_POWER, 1.0, "W", Instant.now(), MeasurementQuality.VALID));
        Assert.assertThrows(NullPointerException.class, () -> new MachineEnergyMeasurement("ShellyPro3EM",
                "LatheNEF400", MeasurementType.CURRENT_POWER, 1.0, "W", null, MeasurementQuality.VALID));
    }
}
