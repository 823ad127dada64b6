package de.oktoflow.platform.tools.energyAggregator.core;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest measurement per device id and measurement type. Sources feed it from several
 * threads at once; the check-and-replace of one key is atomic.
 */
public class EnergyAggregator {

    private record Key(String deviceId, MeasurementType measurementType) {
    }

    private final Map<Key, MachineEnergyMeasurement> latest = new ConcurrentHashMap<>();

    /**
     * Stores the measurement unless one with the same or a later timestamp is already stored.
     *
     * @param measurement the measurement, not null
     * @return whether the measurement was taken
     */
    public boolean updateMeasurement(final MachineEnergyMeasurement measurement) {
        Objects.requireNonNull(measurement, "measurement");
        final boolean[] accepted = new boolean[1];
        latest.compute(new Key(measurement.deviceId(), measurement.measurementType()), (key, stored) -> {
            accepted[0] = stored == null || measurement.timestamp().isAfter(stored.timestamp());
            return accepted[0] ? measurement : stored;
        });
        return accepted[0];
    }

    public Optional<MachineEnergyMeasurement> getLatestMeasurement(final String deviceId,
            final MeasurementType measurementType) {
        return Optional.ofNullable(latest.get(new Key(deviceId, measurementType)));
    }
}
