// Stand-in for the IoT host platform's connector configuration: its data and the subs the host
// adds to it.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.ArrayList;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

public class IoTConnectorConf extends IoTConnectorData {

	private ArrayList<SubInterface> iSubList = new ArrayList<SubInterface>();

	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}
}
