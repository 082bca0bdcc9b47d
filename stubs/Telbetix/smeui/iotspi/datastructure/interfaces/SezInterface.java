// Stand-in for the IoT host platform's SezInterface: only the member the connector calls.
package Telbetix.smeui.iotspi.datastructure.interfaces;

public interface SezInterface {

	public void log(String aTesto);
}
