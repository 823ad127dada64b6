/*
 * Reads the meter on one scheduled thread. start schedules poll with a fixed delay. Each poll
 * connects if needed, reads two registers for power and four for energy, decodes them as IEEE 754
 * values with the high word first, and hands both measurements to the consumer with one shared
 * timestamp. A failed poll drops the connection, so the next poll reconnects, and reports NaN
 * values as UNAVAILABLE. poll and start synchronize on the instance.
 */
package de.oktoflow.platform.tools.energyAggregator.source;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;

/**
 * Polls a Siemens Sentron PAC over Modbus TCP for total active power (float32, W) and active energy
 * import of tariff 1 (float64, Wh).
 */
public class SentronModbusIngestor {

    /**
     * Register offsets, read with counts 2 and 4 to match the float32 and float64 widths.
     */
    static final int POWER_OFFSET = 65;
    static final int ENERGY_OFFSET = 801;

    private final String sourceId;
    private final String deviceId;
    private final int unitId;
    private final long pollIntervalMs;
    private final Consumer<MachineEnergyMeasurement> measurements;
    private final Consumer<Throwable> errors;
    private final ModbusTCPMaster master;
    private ScheduledExecutorService executor;

    public SentronModbusIngestor(final String sourceId, final String deviceId, final String host, final int port,
            final int unitId, final long pollIntervalMs, final Consumer<MachineEnergyMeasurement> measurements,
            final Consumer<Throwable> errors) {
        this.sourceId = sourceId;
        this.deviceId = deviceId;
        this.unitId = unitId;
        this.pollIntervalMs = pollIntervalMs;
        this.measurements = measurements;
        this.errors = errors;
        this.master = new ModbusTCPMaster(host, port);
    }

    public static float decodeFloat32(final int hi, final int lo) {
        // Each register carries 16 bits and is masked against sign extension; hi 0x3F80 and lo
        // 0x0000 give bits 0x3F800000, which is 1.0f.
        return Float.intBitsToFloat(((hi & 0xFFFF) << 16) | (lo & 0xFFFF));
    }

    public static double decodeFloat64(final int w0, final int w1, final int w2, final int w3) {
        // w0 is the most significant word; words 0x3FF0, 0, 0, 0 give 0x3FF0000000000000, which is
        // 1.0. Masked w3 is non-negative, so widening it adds no sign bits.
        return Double.longBitsToDouble(((long) (w0 & 0xFFFF) << 48) | ((long) (w1 & 0xFFFF) << 32)
                | ((long) (w2 & 0xFFFF) << 16) | (w3 & 0xFFFF));
    }

    /**
     * Reads power and energy once and hands both on; on failure closes the connection, reports the
     * error and hands on an UNAVAILABLE measurement of each type.
     */
    public synchronized void poll() {
        try {
            // Connects lazily on the first poll and again after any failed poll, since the catch
            // disconnects.
            if (!master.isConnected()) {
                master.connect();
            }
            final Register[] power = master.readMultipleRegisters(unitId, POWER_OFFSET, 2);
            final Register[] energy = master.readMultipleRegisters(unitId, ENERGY_OFFSET, 4);
            emit(decodeFloat32(power[0].getValue(), power[1].getValue()), decodeFloat64(energy[0].getValue(),
                    energy[1].getValue(), energy[2].getValue(), energy[3].getValue()), MeasurementQuality.VALID);
        } catch (Exception e) {
            // Any exception from connecting, reading or decoding leads here. The error is reported
            // first, then the NaN pair with UNAVAILABLE.
            master.disconnect();
            errors.accept(e);
            emit(Double.NaN, Double.NaN, MeasurementQuality.UNAVAILABLE);
        }
    }

    private void emit(final double power, final double energy, final MeasurementQuality quality) {
        // Both measurements share one timestamp; the aggregator keys by type, so they do not
        // displace each other.
        final Instant now = Instant.now();
        measurements.accept(new MachineEnergyMeasurement(sourceId, deviceId, MeasurementType.CURRENT_POWER, power,
                "W", now, quality));
        measurements.accept(new MachineEnergyMeasurement(sourceId, deviceId, MeasurementType.CUMULATIVE_ENERGY,
                energy, "Wh", now, quality));
    }

    public boolean isConnected() {
        return master.isConnected();
    }

    public synchronized void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 polls at once. The delay runs from the end of one poll to the start of
        // the next, and a pollIntervalMs of zero or less makes scheduleWithFixedDelay throw
        // IllegalArgumentException.
        executor.scheduleWithFixedDelay(this::poll, 0, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (executor != null) {
            // shutdownNow interrupts a poll in progress; the connection is closed even if start
            // was never called.
            executor.shutdownNow();
        }
        master.disconnect();
    }
}
