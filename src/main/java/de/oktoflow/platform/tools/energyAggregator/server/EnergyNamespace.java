/*
 * Builds the energy model in the server's address space at construction. Each device id gets a
 * folder referenced from the Objects folder and two Double variables, which are stored in a map
 * under the same dot-joined string used for their node ids. The server looks up variables through
 * getVariable and sets their values. The subscription model, registered with the namespace
 * lifecycle, samples those values for client subscriptions, so every data-item callback is
 * forwarded to it. toStatusCode is shared by the initial values and by the updates.
 */
package de.oktoflow.platform.tools.energyAggregator.server;

import de.oktoflow.platform.tools.energyAggregator.mapping.OpcEnergyModelMapper;
import de.oktoflow.platform.tools.energyAggregator.model.OpcUaQuality;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * The energy model: one folder per device under the Objects folder, each with a read-only power (W)
 * and energy (Wh) variable whose node id is {@code <deviceId>.<variable>}.
 */
public class EnergyNamespace extends ManagedNamespaceWithLifecycle {

    /**
     * Clients find the namespace index, which the server assigns at run time, through this URI.
     */
    public static final String NAMESPACE_URI = "urn:oktoflow:energyAggregator";

    private final SubscriptionModel subscriptionModel;
    /**
     * A concurrent map, since updates look up variables from several ingestor threads.
     */
    private final Map<String, UaVariableNode> variables = new ConcurrentHashMap<>();

    EnergyNamespace(final OpcUaServer server, final List<String> deviceIds) {
        super(server, NAMESPACE_URI);
        subscriptionModel = new SubscriptionModel(server, this);
        // With this registration, startup and shutdown of the namespace also start and stop the
        // sampling.
        getLifecycleManager().addLifecycle(subscriptionModel);
        deviceIds.forEach(this::addDevice);
    }

    private void addDevice(final String deviceId) {
        // The folder's node id is the bare device id, while its variables use the device id, a dot
        // and the variable name.
        final UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId(deviceId),
                newQualifiedName(deviceId), LocalizedText.english(deviceId));
        getNodeManager().addNode(folder);
        // With forward set to false this is an inverse Organizes reference, meaning the Objects
        // folder organizes this folder, so clients browsing from Objects find it.
        folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
                Identifiers.ObjectsFolder.expanded(), false));
        for (String name : List.of(OpcEnergyModelMapper.POWER_TARGET, OpcEnergyModelMapper.ENERGY_TARGET)) {
            final UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(deviceId + "." + name))
                    .setAccessLevel(AccessLevel.READ_ONLY)
                    .setUserAccessLevel(AccessLevel.READ_ONLY)
                    .setBrowseName(newQualifiedName(name))
                    .setDisplayName(LocalizedText.english(name))
                    .setDataType(Identifiers.Double)
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .build();
            // Until its first update each variable reads as null with Bad_NoData, the code
            // toStatusCode gives for null.
            node.setValue(new DataValue(Variant.NULL_VALUE, toStatusCode(null)));
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
            // The map key equals the node id string, so getVariable finds exactly the variables
            // created here.
            variables.put(deviceId + "." + name, node);
        }
    }

    /**
     * @param target device id and variable joined by a dot
     * @return the variable, or null if the namespace does not hold it
     */
    UaVariableNode getVariable(final String target) {
        return variables.get(target);
    }

    /**
     * @return the number of variables, two per device
     */
    public int size() {
        return variables.size();
    }

    public static StatusCode toStatusCode(final OpcUaQuality quality) {
        // null means no data yet; BAD_INVALID_DATA falls to the default case and becomes
        // Bad_InvalidArgument.
        if (quality == null) {
            return new StatusCode(StatusCodes.Bad_NoData);
        }
        switch (quality) {
        case GOOD:
            return StatusCode.GOOD;
        case UNCERTAIN:
            return StatusCode.UNCERTAIN;
        case BAD_NOT_CONNECTED:
            return new StatusCode(StatusCodes.Bad_NotConnected);
        default:
            return new StatusCode(StatusCodes.Bad_InvalidArgument);
        }
    }

    /**
     * Each data-item callback is handed to the subscription model, which samples the variable
     * values for the monitored items.
     */
    @Override
    public void onDataItemsCreated(final List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(final List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(final List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(final List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }
}
