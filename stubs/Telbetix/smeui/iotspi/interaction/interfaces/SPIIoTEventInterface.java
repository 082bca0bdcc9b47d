// Stand-in for the IoT host platform's event interface: what a listener reads.
package Telbetix.smeui.iotspi.interaction.interfaces;

public interface SPIIoTEventInterface {

	public String getSubId();

	public String getData(String aChiave);
}
