/*
 * Wires the program together. The constructor reads the device list and the per-device keys,
 * creates the OPC UA server with variables for the listed devices, and builds one ingestor per
 * device with onMeasurement as its sink. Each measurement then passes through the aggregator,
 * which drops it unless it is newer than the stored one of the same device and type, and then
 * through the mapper before the server writes it. main registers stop as a shutdown hook and then
 * calls start.
 */
package de.oktoflow.platform.tools.energyAggregator;

import de.oktoflow.platform.tools.energyAggregator.core.EnergyAggregator;
import de.oktoflow.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper;
import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.server.EnergyAggregatorServer;
import de.oktoflow.platform.tools.energyAggregator.server.UnknownTargetException;
import de.oktoflow.platform.tools.energyAggregator.source.SentronModbusIngestor;
import de.oktoflow.platform.tools.energyAggregator.source.ShellyMqttIngestor;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Starts the energy aggregator: reads the settings, creates the OPC UA server and one ingestor per
 * device, and sends every measurement through the aggregator and the mapper to the server.
 */
public class EnergyAggregatorMain {

    private final EnergyAggregatorServer server;
    private final EnergyAggregator aggregator = new EnergyAggregator();
    private final OpcEnergyModelMapper mapper = new OpcEnergyModelMapper();
    private final List<ShellyMqttIngestor> shellyIngestors = new ArrayList<>();
    private final List<SentronModbusIngestor> sentronIngestors = new ArrayList<>();

    /**
     * Builds the program from its settings, see {@code energyAggregator.properties}.
     *
     * @param settings the settings
     * @throws IllegalArgumentException if a device has a type other than shelly or sentron
     */
    public EnergyAggregatorMain(final Properties settings) {
        // Ids are split on commas without trimming, so "a, b" yields the id " b" with its leading
        // space, used as is for property keys and node ids; a missing devices key makes split
        // throw NullPointerException.
        final List<String> deviceIds = List.of(settings.getProperty("devices").split(","));
        server = new EnergyAggregatorServer(settings.getProperty("opcua.host"),
                Integer.parseInt(settings.getProperty("opcua.port")), deviceIds);
        for (String deviceId : deviceIds) {
            // A missing type key yields null and ends in "Unknown type null" below; a missing
            // numeric key makes parseInt or parseLong throw NumberFormatException, itself an
            // IllegalArgumentException.
            final String type = settings.getProperty(deviceId + ".type");
            final String sourceId = settings.getProperty(deviceId + ".sourceId");
            if ("shelly".equals(type)) {
                // The error callback captures deviceId, so source failures are printed under their
                // device.
                shellyIngestors.add(new ShellyMqttIngestor(sourceId, deviceId,
                        settings.getProperty(deviceId + ".brokerUrl"), settings.getProperty(deviceId + ".clientId"),
                        settings.getProperty(deviceId + ".topic"),
                        Integer.parseInt(settings.getProperty(deviceId + ".qos")), this::onMeasurement,
                        e -> onError(deviceId, e)));
            } else if ("sentron".equals(type)) {
                sentronIngestors.add(new SentronModbusIngestor(sourceId, deviceId,
                        settings.getProperty(deviceId + ".host"),
                        Integer.parseInt(settings.getProperty(deviceId + ".port")),
                        Integer.parseInt(settings.getProperty(deviceId + ".unitId")),
                        Long.parseLong(settings.getProperty(deviceId + ".pollIntervalMs")), this::onMeasurement,
                        e -> onError(deviceId, e)));
            } else {
                throw new IllegalArgumentException("Unknown type " + type + " of device " + deviceId);
            }
        }
    }

    /**
     * Runs on the ingestors' threads, the poll thread of each Modbus meter and the MQTT client's
     * callback thread. The measurement is stored before it is mapped, so one with an unsupported
     * unit still becomes the latest for its key although the server never gets it. A measurement
     * that is not newer than the stored one is dropped without an error.
     */
    private void onMeasurement(final MachineEnergyMeasurement measurement) {
        try {
            if (aggregator.updateMeasurement(measurement)) {
                server.applyUpdate(mapper.map(measurement));
            }
        } catch (IllegalArgumentException | UnknownTargetException e) {
            onError(measurement.deviceId(), e);
        }
    }

    private static void onError(final String deviceId, final Throwable error) {
        System.err.println(deviceId + ": " + error);
    }

    public void start() throws InterruptedException, MqttException {
        // The server is up before any source starts; a Modbus ingestor polls at once when started.
        server.start();
        for (ShellyMqttIngestor ingestor : shellyIngestors) {
            ingestor.start();
        }
        sentronIngestors.forEach(SentronModbusIngestor::start);
    }

    public void stop() throws InterruptedException, MqttException {
        for (ShellyMqttIngestor ingestor : shellyIngestors) {
            ingestor.stop();
        }
        sentronIngestors.forEach(SentronModbusIngestor::stop);
        server.stop();
    }

    /**
     * @param args the path of the settings file, by default {@code energyAggregator.properties}
     */
    public static void main(final String[] args) throws Exception {
        final Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0]
                : "energyAggregator.properties"))) {
            settings.load(reader);
        }
        final EnergyAggregatorMain program = new EnergyAggregatorMain(settings);
        // The hook is registered before start, so a shutdown during or after start runs stop;
        // exceptions from stop are only printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                program.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        program.start();
        // runs until the shutdown hook stops it
        Thread.currentThread().join();
    }
}
