// Stand-in for the IoT host platform's listener of connector events.
package Telbetix.smeui.iotspi.interaction.interfaces;

public interface SPIIoTEventListener {

	public void fieldEventPerformed(SPIIoTEventInterface aEvent);
}
