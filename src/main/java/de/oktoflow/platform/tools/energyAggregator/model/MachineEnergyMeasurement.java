package de.oktoflow.platform.tools.energyAggregator.model;

import java.time.Instant;
import java.util.Objects;

/**
 * One reading of one machine from one meter. The aggregator keys on the device id and orders by the
 * timestamp, so both are required; the measurement type may be null and is refused by the mapper.
 */
public record MachineEnergyMeasurement(
        String sourceId,
        String deviceId,
        MeasurementType measurementType,
        double value,
        String unit,
        Instant timestamp,
        MeasurementQuality quality) {

    public MachineEnergyMeasurement {
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(timestamp, "timestamp");
    }
}
