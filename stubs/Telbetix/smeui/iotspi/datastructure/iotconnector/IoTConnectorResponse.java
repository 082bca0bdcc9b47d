// Stand-in for the IoT host platform's connector response.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

public class IoTConnectorResponse extends IoTConnectorData {
}
