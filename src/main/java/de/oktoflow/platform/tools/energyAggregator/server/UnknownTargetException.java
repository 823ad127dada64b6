package de.oktoflow.platform.tools.energyAggregator.server;

/**
 * Thrown when an update names a device or variable that the energy namespace does not hold.
 */
public class UnknownTargetException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String target;

    public UnknownTargetException(final String target) {
        super("Unknown OPC UA target " + target);
        this.target = target;
    }

    /**
     * @return the rejected target, device id and variable joined by a dot
     */
    public String getTarget() {
        return target;
    }
}
