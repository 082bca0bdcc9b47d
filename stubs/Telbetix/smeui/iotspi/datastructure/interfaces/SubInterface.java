// Stand-in for the IoT host platform's SubInterface: only the member the connector calls.
package Telbetix.smeui.iotspi.datastructure.interfaces;

public interface SubInterface {

	public String getId();
}
