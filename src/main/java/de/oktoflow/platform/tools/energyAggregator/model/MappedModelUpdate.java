package de.oktoflow.platform.tools.energyAggregator.model;

import java.time.Instant;

/**
 * A value for one variable (target) of one device in the OPC UA energy model.
 */
public record MappedModelUpdate(
        String deviceId,
        String target,
        double value,
        String unit,
        Instant timestamp,
        OpcUaQuality quality) {
}
