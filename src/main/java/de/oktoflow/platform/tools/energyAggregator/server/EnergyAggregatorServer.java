/*
 * Hosts the OPC UA server. The constructor builds one endpoint on host and port and creates the
 * energy namespace for the given devices. start brings up the namespace and then the server, and
 * applyUpdate writes mapped updates into the namespace variables. start and stop each wait for the
 * server's future and rethrow its failure as IllegalStateException, and the running flag is
 * volatile so other threads read it without locking.
 */
package de.oktoflow.platform.tools.energyAggregator.server;

import de.oktoflow.platform.tools.energyAggregator.model.MappedModelUpdate;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

/**
 * The OPC UA server that publishes the energy namespace on an unsecured TCP endpoint with
 * anonymous access.
 */
public class EnergyAggregatorServer {

    private final String host;
    private final int port;
    private final OpcUaServer server;
    private final EnergyNamespace namespace;
    private volatile boolean running;

    public EnergyAggregatorServer(final String host, final int port, final List<String> deviceIds) {
        this.host = host;
        this.port = port;
        final EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
                .setBindAddress(host)
                .setHostname(host)
                .setBindPort(port)
                .setPath("/")
                .setSecurityPolicy(SecurityPolicy.None)
                .setSecurityMode(MessageSecurityMode.None)
                .addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
                .build();
        server = new OpcUaServer(OpcUaServerConfig.builder()
                .setEndpoints(Set.of(endpoint))
                .setCertificateManager(new DefaultCertificateManager())
                .setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
                .build());
        namespace = new EnergyNamespace(server, deviceIds);
    }

    public void start() throws InterruptedException {
        namespace.startup();
        await(server.startup());
        // running becomes true only after the startup future completes; stop clears it before
        // shutting down, so it reads false during shutdown.
        running = true;
    }

    public void stop() throws InterruptedException {
        running = false;
        await(server.shutdown());
        namespace.shutdown();
    }

    /**
     * Blocks until the future is done. A failure inside it surfaces as IllegalStateException
     * carrying the original cause, while interruption propagates unchanged.
     */
    private static void await(final Future<?> future) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String getEndpointUrl() {
        return "opc.tcp://" + host + ":" + port + "/";
    }

    public EnergyNamespace getNamespace() {
        return namespace;
    }

    /**
     * Writes value, quality and timestamp of the update to the variable {@code <deviceId>.<target>}.
     *
     * @param update the update
     * @throws UnknownTargetException if the namespace does not hold that variable
     */
    public void applyUpdate(final MappedModelUpdate update) throws UnknownTargetException {
        // Device id and target joined by a dot, e.g. "MarkingLaser.AcActivePowerTotal", the same
        // string the namespace used as node id and map key.
        final String target = update.deviceId() + "." + update.target();
        final UaVariableNode node = namespace.getVariable(target);
        if (node == null) {
            throw new UnknownTargetException(target);
        }
        // The measurement time becomes the source timestamp and the write time the server
        // timestamp. The quality becomes a status code, so a NaN from a failed poll is published
        // with Bad_NotConnected.
        node.setValue(new DataValue(new Variant(update.value()), EnergyNamespace.toStatusCode(update.quality()),
                new DateTime(update.timestamp()), DateTime.now()));
    }
}
