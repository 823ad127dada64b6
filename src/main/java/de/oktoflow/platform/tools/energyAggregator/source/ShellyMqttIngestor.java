/*
 * Turns MQTT status messages into measurements. start creates a client, installs a callback,
 * connects with automatic reconnect and subscribes. Each arriving payload is parsed, and the
 * resulting measurements go to the consumer on the client's callback thread. Parse and subscribe
 * failures and lost connections go to the error consumer. stop disconnects and releases the client
 * and does nothing before start.
 */
package de.oktoflow.platform.tools.energyAggregator.source;

import de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementQuality;
import de.oktoflow.platform.tools.energyAggregator.model.MeasurementType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Subscribes to the status messages of a Shelly energy meter and turns their JSON into power (W) and
 * energy (Wh) measurements, Gen2 field names first, Gen1 names as fallback.
 */
public class ShellyMqttIngestor {

    /**
     * One mapper serves every instance; Jackson's ObjectMapper can be shared by threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String sourceId;
    private final String deviceId;
    private final String brokerUrl;
    private final String clientId;
    private final String topicFilter;
    private final int qos;
    private final Consumer<MachineEnergyMeasurement> measurements;
    private final Consumer<Throwable> errors;
    private MqttClient client;

    public ShellyMqttIngestor(final String sourceId, final String deviceId, final String brokerUrl,
            final String clientId, final String topicFilter, final int qos,
            final Consumer<MachineEnergyMeasurement> measurements, final Consumer<Throwable> errors) {
        this.sourceId = sourceId;
        this.deviceId = deviceId;
        this.brokerUrl = brokerUrl;
        this.clientId = clientId;
        this.topicFilter = topicFilter;
        this.qos = qos;
        this.measurements = measurements;
        this.errors = errors;
    }

    /**
     * Example: {"total_act_power": 120.5, "total_act": 3400} yields 120.5 W and 3400 Wh, and
     * {"power": 80} yields only power. A payload without any of the four fields yields an empty
     * list, and malformed JSON throws from readTree.
     */
    public List<MachineEnergyMeasurement> parse(final String payload) throws IOException {
        final JsonNode json = MAPPER.readTree(payload);
        // Both readings get the arrival time, not a time taken from the payload.
        final Instant now = Instant.now();
        final List<MachineEnergyMeasurement> result = new ArrayList<>();
        // has decides which field is used, so a Gen2 field present with an explicit null wins over
        // the Gen1 field, and asDouble then gives 0.0.
        final JsonNode power = json.has("total_act_power") ? json.get("total_act_power") : json.get("power");
        if (power != null) {
            result.add(new MachineEnergyMeasurement(sourceId, deviceId, MeasurementType.CURRENT_POWER,
                    power.asDouble(), "W", now, MeasurementQuality.VALID));
        }
        final JsonNode energy = json.has("total_act") ? json.get("total_act") : json.get("total");
        if (energy != null) {
            result.add(new MachineEnergyMeasurement(sourceId, deviceId, MeasurementType.CUMULATIVE_ENERGY,
                    energy.asDouble(), "Wh", now, MeasurementQuality.VALID));
        }
        return result;
    }

    public void start() throws MqttException {
        // MemoryPersistence keeps in-flight QoS state only in memory.
        client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(final boolean reconnect, final String serverUri) {
                // The first connect is followed by the explicit subscribe at the end of start, so
                // only reconnects subscribe here. With the default clean session the broker drops
                // subscriptions when the connection ends.
                if (reconnect) {
                    try {
                        client.subscribe(topicFilter, qos);
                    } catch (MqttException e) {
                        errors.accept(e);
                    }
                }
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                try {
                    // The payload is decoded as UTF-8; one message may yield zero, one or two
                    // measurements.
                    parse(new String(message.getPayload(), StandardCharsets.UTF_8)).forEach(measurements);
                } catch (IOException e) {
                    errors.accept(e);
                }
            }

            @Override
            public void connectionLost(final Throwable cause) {
                // Only reported; automatic reconnect does the recovery.
                errors.accept(cause);
            }

            // Left empty because this client only subscribes and never publishes.
            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
            }
        });
        final MqttConnectOptions options = new MqttConnectOptions();
        // after a lost connection, Paho reconnects and connectComplete subscribes again
        options.setAutomaticReconnect(true);
        // connect and subscribe throw MqttException to the caller, so an unreachable broker fails
        // start.
        client.connect(options);
        client.subscribe(topicFilter, qos);
    }

    public void stop() throws MqttException {
        if (client != null) {
            // disconnect is called only while connected; close then releases the client in both
            // cases.
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        }
    }
}
