// Stand-in for the IoT host platform's event: the id of the sub it concerns and its key/value data.
package Telbetix.smeui.iotspi.interaction;

import java.util.HashMap;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

public class SPIIoTEvent implements SPIIoTEventInterface {

	private String iSubId;
	private HashMap<String, String> iDati = new HashMap<String, String>();

	public SPIIoTEvent(String aSubId) {
		this.iSubId = aSubId;
	}

	public void setData(String aChiave, String aValore) {
		this.iDati.put(aChiave, aValore);
	}

	public String getSubId() {
		return iSubId;
	}

	public String getData(String aChiave) {
		return this.iDati.get(aChiave);
	}
}
