// Stand-in for the IoT host platform's connector input.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

public class IoTConnectorInput extends IoTConnectorData {
}
