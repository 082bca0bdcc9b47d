// Stand-in for the IoT host platform's connector interface: the members the host start calls.
package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;

public interface SPIIoTConnectorInterface {

	public void addEventListener(SPIIoTEventListener aListener);

	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration);

	public IoTConnectorResponse invoke(IoTConnectorInput aInput);

	public boolean ping();
}
