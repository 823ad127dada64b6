/*
 * Groups the Energy Aggregator's unit tests into one JUnit 4 suite. Running this single class runs
 * the measurement model, aggregation core, OPC model mapping, OPC server and namespace, and Modbus
 * and MQTT ingestor tests and the program start test together.
 */
package test.de.oktoflow.platform.tools.energyAggregator;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import test.de.oktoflow.platform.tools.energyAggregator.core.EnergyAggregatorTest;
import test.de.oktoflow.platform.tools.energyAggregator.mapping.OpcEnergyModelMapperTest;
import test.de.oktoflow.platform.tools.energyAggregator.model.MachineEnergyMeasurementTest;
import test.de.oktoflow.platform.tools.energyAggregator.server.EnergyAggregatorServerTest;
import test.de.oktoflow.platform.tools.energyAggregator.server.EnergyNamespaceTest;
import test.de.oktoflow.platform.tools.energyAggregator.source.SentronModbusIngestorTest;
import test.de.oktoflow.platform.tools.energyAggregator.source.ShellyMqttIngestorTest;

/**
 * Test suite for the Energy Aggregator.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
        // The suite runs these classes in the order listed. A new test class runs through this
        // suite only once its class literal is added here.
        MachineEnergyMeasurementTest.class,
        EnergyAggregatorTest.class,
        OpcEnergyModelMapperTest.class,
        EnergyNamespaceTest.class,
        EnergyAggregatorServerTest.class,
        SentronModbusIngestorTest.class,
        ShellyMqttIngestorTest.class,
        EnergyAggregatorMainTest.class
})
public class AllTests {
}
