package de.oktoflow.platform.tools.energyAggregator.model;

/**
 * The kinds of reading a meter delivers for a machine.
 */
public enum MeasurementType {
    CURRENT_POWER,
    CUMULATIVE_ENERGY
}
