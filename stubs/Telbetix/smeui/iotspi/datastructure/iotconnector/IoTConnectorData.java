// Stand-in for the key/value data that the IoT host platform and its connectors exchange; base of
// the configuration, input and response stand-ins.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.HashMap;

public class IoTConnectorData {

	private HashMap<String, String> iDati = new HashMap<String, String>();

	public void addData(String aChiave, String aValore) {
		this.iDati.put(aChiave, aValore);
	}

	/**
	 * Null for a missing key.
	 */
	public String getData(String aChiave) {
		return this.iDati.get(aChiave);
	}
}
