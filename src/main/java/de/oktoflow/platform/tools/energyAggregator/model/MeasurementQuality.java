package de.oktoflow.platform.tools.energyAggregator.model;

/**
 * The quality of a reading as seen by the source that took it.
 */
public enum MeasurementQuality {
    VALID,
    STALE,
    UNAVAILABLE,
    INVALID
}
