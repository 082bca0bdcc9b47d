/*
 * Checks the connector's init and getSub rules without a server. The helpers build configurations
 * from alternating key/value strings. init is called with and without a log sink. getSub is
 * expected to return the subs that were added to the configuration before init.
 */
package it.telbetix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorData;

/**
 * The connector's rules that need no server.
 */
class SPIIoTTelbetixToFtpTest {

	/**
	 * Adds aCoppie to aDati as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and no pairs returns aDati untouched. It is
	 * generic so the same helper fills configurations and inputs.
	 */
	static <T extends IoTConnectorData> T dati(T aDati, String... aCoppie) {
		for (int i = 0; i < aCoppie.length; i += 2) {
			aDati.addData(aCoppie[i], aCoppie[i + 1]);
		}
		return aDati;
	}

	static IoTConnectorConf conf(String... aCoppie) {
		return dati(new IoTConnectorConf(), aCoppie);
	}

	@Test
	void initRichiedeUserPasswordHostname() {
		// Init returns false when any one of the three required keys is absent or, as with
		// PASSWORD here, only a space, and true once all three are set, even with a null log sink.
		assertFalse(new SPIIoTTelbetixToFtp().init(null, conf("PASSWORD", "p", "HOSTNAME", "h")));
		assertFalse(new SPIIoTTelbetixToFtp().init(null, conf("USER", "u", "PASSWORD", " ", "HOSTNAME", "h")));
		assertFalse(new SPIIoTTelbetixToFtp().init(null, conf("USER", "u", "PASSWORD", "p")));
		assertTrue(new SPIIoTTelbetixToFtp().init(null, conf("USER", "u", "PASSWORD", "p", "HOSTNAME", "h")));
	}

	@Test
	void logRaggiungeLaSez() {
		ArrayList<String> vRighe = new ArrayList<String>();
		SPIIoTTelbetixToFtp vConnettore = new SPIIoTTelbetixToFtp();
		// The log sink is vRighe::add, so each message init logs lands in the list; with only USER
		// set, the password message must be among them.
		assertFalse(vConnettore.init(vRighe::add, conf("USER", "u")));
		assertTrue(vRighe.contains("Password is required"), vRighe.toString());
	}

	@Test
	void getSubTrovaIlSubPerId() {
		IoTConnectorConf vConf = conf("USER", "u", "PASSWORD", "p", "HOSTNAME", "h");
		SubInterface vPrimo = () -> "primo";
		SubInterface vSecondo = () -> "secondo";
		vConf.getSubList().add(vPrimo);
		vConf.getSubList().add(vSecondo);
		SPIIoTTelbetixToFtp vConnettore = new SPIIoTTelbetixToFtp();
		assertTrue(vConnettore.init(null, vConf));
		// assertSame checks identity: getSub returns the very object from the sub list, and null
		// for an id no sub has.
		assertSame(vPrimo, vConnettore.getSub("primo"));
		assertSame(vSecondo, vConnettore.getSub("secondo"));
		assertNull(vConnettore.getSub("terzo"));
	}
}
