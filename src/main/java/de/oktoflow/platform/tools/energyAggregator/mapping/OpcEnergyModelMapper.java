/*
 * Turns one accepted measurement into the value the server writes. CURRENT_POWER goes to the power
 * variable in W and CUMULATIVE_ENERGY to the energy variable in Wh. The unit must be the base unit
 * or its kilo form. A null type, any other type or any other unit throws IllegalArgumentException,
 * which the caller prints per device.
 */
package de.oktoflow.platform.tools.energyAggregator.mapping;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;

/**
 * Maps a measurement to an update of the OPC UA energy model: the type selects the target variable,
 * kilo units are scaled to base units and the measurement quality becomes an OPC UA quality.
 */
public class OpcEnergyModelMapper {

    /**
     * The namespace builds its variable node ids from these constants, so renaming a target
     * renames the OPC UA variables too.
     */
    public static final String POWER_TARGET = "AcActivePowerTotal";
    public static final String ENERGY_TARGET = "AcActiveEnergyTotalImportLp";

    public MappedModelUpdate map(final MachineEnergyMeasurement measurement) {
        if (measurement.measurementType() == null) {
            throw new IllegalArgumentException("No measurement type for device " + measurement.deviceId());
        }
        final String target;
        final String unit;
        switch (measurement.measurementType()) {
        case CURRENT_POWER:
            target = POWER_TARGET;
            unit = "W";
            break;
        case CUMULATIVE_ENERGY:
            target = ENERGY_TARGET;
            unit = "Wh";
            break;
        default:
            throw new IllegalArgumentException("Unsupported measurement type " + measurement.measurementType());
        }
        final double factor;
        // Example: CUMULATIVE_ENERGY 1.5 with unit "kWh" fails the "Wh" check, matches "k" + "Wh"
        // and becomes 1500.0 Wh; a null unit or one such as "MW" throws.
        if (unit.equals(measurement.unit())) {
            factor = 1;
        } else if (("k" + unit).equals(measurement.unit())) {
            factor = 1000;
        } else {
            throw new IllegalArgumentException("Unsupported unit " + measurement.unit() + " for "
                    + measurement.measurementType());
        }
        return new MappedModelUpdate(measurement.deviceId(), target, measurement.value() * factor, unit,
                measurement.timestamp(), toOpcUaQuality(measurement));
    }

    /**
     * VALID, STALE and UNAVAILABLE map one to one; INVALID falls to the default. A null quality
     * makes the switch throw NullPointerException.
     */
    private static OpcUaQuality toOpcUaQuality(final MachineEnergyMeasurement measurement) {
        switch (measurement.quality()) {
        case VALID:
            return OpcUaQuality.GOOD;
        case STALE:
            return OpcUaQuality.UNCERTAIN;
        case UNAVAILABLE:
            return OpcUaQuality.BAD_NOT_CONNECTED;
        default:
            return OpcUaQuality.BAD_INVALID_DATA;
        }
    }
}
