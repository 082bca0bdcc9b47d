// Stand-in for the IoT host platform that loads the connector as a plug-in: it creates
// SPIIoTTelbetixToFtp, hands it its configuration, listens to its events and invokes it, and
// does nothing more.
package standin;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorData;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import it.telbetix.SPIIoTTelbetixToFtp;

/**
 * Host CONF [INPUT ...]: CONF and each INPUT are .properties files. Polling started by a GET
 * goes on until a CLOSECONNECT input or until the process is stopped.
 */
public class Host {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: Host CONF [INPUT ...]");
			System.exit(2);
		}
		IoTConnectorConf vConf = new IoTConnectorConf();
		leggi(args[0], vConf);
		// The platform hands the connector its subs with the configuration: here one, named
		// after the configuration file.
		String vSubId = args[0];
		vConf.getSubList().add(() -> vSubId);
		SPIIoTConnectorInterface vConnettore = new SPIIoTTelbetixToFtp();
		vConnettore.addEventListener(aEvent -> System.out.println("EVENT sub=" + aEvent.getSubId()
				+ " RETCODE=" + aEvent.getData(SPIIoTTelbetixToFtp.RETCODENAME)
				+ " RETCODETEXT=" + aEvent.getData(SPIIoTTelbetixToFtp.RETCODETEXTNAME)));
		boolean vEsito = vConnettore.init(aTesto -> System.err.println("SEZ " + aTesto), vConf);
		System.out.println("INIT " + vEsito);
		for (int i = 1; i < args.length; i++) {
			IoTConnectorInput vInput = new IoTConnectorInput();
			leggi(args[i], vInput);
			IoTConnectorResponse vResp = vConnettore.invoke(vInput);
			System.out.println("RESPONSE " + args[i] + " RETCODE=" + vResp.getData(SPIIoTTelbetixToFtp.RETCODENAME)
					+ " RETCODETEXT=" + vResp.getData(SPIIoTTelbetixToFtp.RETCODETEXTNAME)
					+ " ping=" + vConnettore.ping());
		}
	}

	private static void leggi(String aFile, IoTConnectorData aDati) throws IOException {
		Properties vProp = new Properties();
		try (Reader vReader = new FileReader(aFile)) {
			vProp.load(vReader);
		}
		for (String vChiave : vProp.stringPropertyNames()) {
			aDati.addData(vChiave, vProp.getProperty(vChiave));
		}
	}
}
