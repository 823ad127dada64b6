package de.oktoflow.platform.tools.energyAggregator.model;

/**
 * The quality of a model update as the OPC UA server publishes it.
 */
public enum OpcUaQuality {
    GOOD,
    UNCERTAIN,
    BAD_NOT_CONNECTED,
    BAD_INVALID_DATA
}
