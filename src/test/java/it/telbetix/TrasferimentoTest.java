/*
 * Runs the connector end to end against local SFTP and FTP servers that serve one temporary
 * folder, so remote results are checked as plain local files. The servers start once for the
 * class, after vfs.sftp.sshdir names the folder where their known_hosts is written. Each test
 * builds a connector with connettore, calls invoke with alternating key/value pairs, and checks
 * RETCODE, the start of RETCODETEXT, the files on both sides and the events gathered in eventi.
 * GET starts polling that runs until a CLOSECONNECT invoke.
 */
package it.telbetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import standin.FileServers;

/**
 * PUT and GET through the connector as the host joins it, against the stand-in servers.
 */
class TrasferimentoTest {

	@TempDir
	static File cartella;
	static File remoto;
	static FileServers server;
	// A password with characters that a URI reserves.
	static final String PASSWORD = "se@g:r/e?t%41";
	/**
	 * Copy-on-write because events arrive from the polling thread while the test reads them; as an
	 * instance field, JUnit's per-method instance gives each test a fresh list.
	 */
	List<SPIIoTEventInterface> eventi = new CopyOnWriteArrayList<SPIIoTEventInterface>();

	@BeforeAll
	static void avvia() throws Exception {
		// Must be set before FileServers is built: its constructor throws without it and writes
		// known_hosts there, and the connector checks SFTP host keys against the same folder.
		System.setProperty(FileServers.SSHDIR, new File(cartella, "ssh").getPath());
		remoto = new File(cartella, "remoto");
		remoto.mkdirs();
		// Ports 0 let the system pick free ports; connettore reads the bound ones.
		server = new FileServers(remoto, "demo", PASSWORD, 0, 0);
	}

	@AfterAll
	static void ferma() throws Exception {
		server.stop();
	}

	/**
	 * The connector with one sub and a listener, after init with these keys in the configuration.
	 */
	SPIIoTTelbetixToFtp connettore(String aTipo, String... aCoppie) {
		// The extra pairs go in first, so USER, PASSWORD, CONNECTIONTYPE and HOSTNAME overwrite
		// any same key, since the data is a map.
		IoTConnectorConf vConf = SPIIoTTelbetixToFtpTest.conf(aCoppie);
		vConf.addData("USER", "demo");
		vConf.addData("PASSWORD", PASSWORD);
		vConf.addData("CONNECTIONTYPE", aTipo);
		// HOSTNAME carries host:port; "sftp" gets the SFTP port and any other type the FTP port.
		vConf.addData("HOSTNAME", "127.0.0.1:" + ("sftp".equals(aTipo) ? server.getPortaSftp() : server.getPortaFtp()));
		vConf.getSubList().add(() -> "sub1");
		SPIIoTTelbetixToFtp vConnettore = new SPIIoTTelbetixToFtp();
		// The listener is added before init, so a GET passed in aCoppie and started by init
		// already reports to eventi.
		vConnettore.addEventListener(eventi::add);
		assertTrue(vConnettore.init(null, vConf));
		return vConnettore;
	}

	static IoTConnectorResponse invoke(SPIIoTTelbetixToFtp aConnettore, String... aCoppie) {
		return aConnettore.invoke(SPIIoTTelbetixToFtpTest.dati(new IoTConnectorInput(), aCoppie));
	}

	static void assertResp(String aCodice, String aTesto, IoTConnectorResponse aResp) {
		// RETCODETEXT is the failure message, so a wrong code shows the connector's text; the text
		// is matched by prefix because exception texts carry more after the class name.
		assertEquals(aCodice, aResp.getData("RETCODE"), aResp.getData("RETCODETEXT"));
		assertTrue(aResp.getData("RETCODETEXT").startsWith(aTesto), aResp.getData("RETCODETEXT"));
	}

	static File scrivi(File aFile, String aTesto) throws Exception {
		aFile.getParentFile().mkdirs();
		Files.writeString(aFile.toPath(), aTesto);
		return aFile;
	}

	static String leggi(File aFile) throws Exception {
		return Files.readString(aFile.toPath());
	}

	/**
	 * Over SFTP remote paths are absolute from the served folder, over FTP relative to the home.
	 */
	static String radice(String aTipo) {
		return "sftp".equals(aTipo) ? "/" : "";
	}

	@ParameterizedTest
	@CsvSource({ "sftp, MOVE", "ftp, DEL" })
	void put(String aTipo, String aAzione) throws Exception {
		File vLocale = new File(cartella, "put-" + aTipo);
		File vOrig = scrivi(new File(vLocale, "dati.txt"), "dati " + aTipo);
		File vArchivio = new File(vLocale, "archivio");
		// PUT with RELPATHFINAL FINAL should leave the file under PATHDEST/FINAL and an empty TEMP
		// beside it. It should remove the original, keep an archive copy only for MOVE, and create
		// an ERROR folder next to the original.
		assertResp("0", SPIIoTTelbetixToFtp.RETCODETEXTOK, invoke(connettore(aTipo), "OPERATION", "PUT", "PATHFILEORIG", vOrig.getPath(),
				"PATHDEST", radice(aTipo) + "put-" + aTipo, "RELPATHFINAL", "FINAL", "ACTIONFILEORIG", aAzione, "RELPATHARCHIVE", vArchivio.getPath()));
		File vDest = new File(remoto, "put-" + aTipo);
		assertEquals("dati " + aTipo, leggi(new File(vDest, "FINAL/dati.txt")));
		assertEquals(0, new File(vDest, "TEMP").list().length);
		assertFalse(vOrig.exists());
		assertEquals("MOVE".equals(aAzione), new File(vArchivio, "dati.txt").exists());
		assertTrue(new File(vLocale, "ERROR").isDirectory());
		// The first event in this test's list carries RETCODE 0, so a successful PUT also notifies
		// listeners.
		assertEquals("0", eventi.get(0).getData("RETCODE"));
	}

	@Test
	void putErrori() throws Exception {
		SPIIoTTelbetixToFtp vConnettore = connettore("sftp");
		String vOrig = scrivi(new File(cartella, "errori/dati.txt"), "dati").getPath();
		// A missing or unknown OPERATION gives -9999, with the value echoed, null included.
		assertResp("-9999", "Unknow Operation null", invoke(vConnettore));
		assertResp("-9999", "Unknow Operation FETCH", invoke(vConnettore, "OPERATION", "FETCH"));
		assertResp("-100", "Origin file is required", invoke(vConnettore, "OPERATION", "PUT"));
		// Without ACTIONFILEORIG the answer is -100 with a NullPointerException text, even though
		// the origin file exists.
		assertResp("-100", "java.lang.NullPointerException", invoke(vConnettore, "OPERATION", "PUT", "PATHFILEORIG", vOrig, "PATHDEST", "/e"));
		assertResp("-100", "Origin file doesn't exist", invoke(vConnettore, "OPERATION", "PUT", "PATHFILEORIG", vOrig + ".no", "PATHDEST", "/e"));
		assertResp("-100", "Archive path is required", invoke(vConnettore, "OPERATION", "PUT", "PATHFILEORIG", vOrig, "PATHDEST", "/e", "ACTIONFILEORIG", "MOVE"));
		// A known_hosts without the server's key: strict checking refuses it at every try.
		File vSenzaChiave = new File(cartella, "ssh-vuota");
		vSenzaChiave.mkdirs();
		// setProperty returns the previous folder, restored in finally so that later tests still
		// find the server's key.
		String vSshDir = System.setProperty(FileServers.SSHDIR, vSenzaChiave.getPath());
		try {
			IoTConnectorResponse vResp = invoke(vConnettore, "OPERATION", "PUT", "PATHFILEORIG", vOrig, "PATHDEST", "/e", "ACTIONFILEORIG", "DEL");
			assertResp("-300", "org.apache.commons.vfs2.FileSystemException", vResp);
			assertTrue(vResp.getData("RETCODETEXT").contains("reject HostKey"));
		} finally {
			System.setProperty(FileServers.SSHDIR, vSshDir);
		}
		// The refused connection leaves the origin file in place and creates nothing remotely.
		assertTrue(new File(vOrig).exists());
		assertFalse(new File(remoto, "e").exists());
	}

	@ParameterizedTest
	@CsvSource({ "sftp, DEL", "ftp, MOVE" })
	void get(String aTipo, String aAzione) throws Exception {
		String vBase = "get-" + aTipo;
		// Two remote folders, each with a LOAD subfolder; the list file names the two folders one
		// per line, with the root from radice, and GET takes files from each one's LOAD.
		scrivi(new File(remoto, vBase + "/a/LOAD/uno.txt"), "uno");
		scrivi(new File(remoto, vBase + "/b/LOAD/due.txt"), "due");
		File vLista = scrivi(new File(cartella, vBase + ".txt"), radice(aTipo) + vBase + "/a\n" + radice(aTipo) + vBase + "/b\n");
		File vDest = new File(cartella, vBase);
		SPIIoTTelbetixToFtp vConnettore = connettore(aTipo);
		// The GET answers RETCODE 1 and leaves polling running, as ping true shows, until
		// CLOSECONNECT stops it and ping turns false.
		assertResp("1", "OK", invoke(vConnettore, "OPERATION", "GET", "TIMEOUTCICLOVERIFICA", "1", "DIRLISTFILE", vLista.getPath(),
				"PATHDEST", vDest.getPath(), "RELPATHFINAL", "FINAL", "ACTIONFILEORIG", aAzione));
		assertTrue(vConnettore.ping());
		assertResp("0", "Connection closed", invoke(vConnettore, "OPERATION", "CLOSECONNECT"));
		assertFalse(vConnettore.ping());
		// After close, both files are under PATHDEST/FINAL, both LOAD folders are empty, and only
		// MOVE keeps the originals in each folder's ARCHIVE.
		assertEquals("uno", leggi(new File(vDest, "FINAL/uno.txt")));
		assertEquals("due", leggi(new File(vDest, "FINAL/due.txt")));
		assertEquals(0, new File(remoto, vBase + "/a/LOAD").list().length + new File(remoto, vBase + "/b/LOAD").list().length);
		assertEquals("MOVE".equals(aAzione), new File(remoto, vBase + "/a/ARCHIVE/uno.txt").exists());
		assertEquals("MOVE".equals(aAzione), new File(remoto, vBase + "/b/ARCHIVE/due.txt").exists());
	}

	@Test
	void getDaInitEGiaAttivo() throws Exception {
		// 40 files wait before init, so polling has work while the PUT and the second GET run.
		for (int i = 0; i < 40; i++) {
			scrivi(new File(remoto, "init/LOAD/f" + i + ".txt"), "f" + i);
		}
		File vDest = new File(cartella, "init");
		String[] vGet = { "OPERATION", "GET", "TIMEOUTCICLOVERIFICA", "1", "ACTIONFILEORIG", "DEL", "PATHDEST", vDest.getPath(),
				"DIRLISTFILE", scrivi(new File(cartella, "init.txt"), "/init").getPath() };
		// The GET pairs go in the configuration, so init itself starts polling and ping is true
		// with no invoke.
		SPIIoTTelbetixToFtp vConnettore = connettore("sftp", vGet);
		assertTrue(vConnettore.ping());
		// A PUT while the thread polls, and a second GET to another folder that is refused.
		assertResp("0", SPIIoTTelbetixToFtp.RETCODETEXTOK, invoke(vConnettore, "OPERATION", "PUT", "PATHDEST", "/init-put", "ACTIONFILEORIG", "DEL",
				"PATHFILEORIG", scrivi(new File(cartella, "init-put/dati.txt"), "dati").getPath()));
		// Index 7 holds the PATHDEST value; a GET to another folder is refused with -100 while
		// polling is on.
		vGet[7] = new File(cartella, "altro").getPath();
		assertResp("-100", "Connection is already on", invoke(vConnettore, vGet));
		scrivi(new File(remoto, "init/LOAD/tre.txt"), "tre");
		// Waits up to 100 × 100 ms = 10 s for polling to empty LOAD, tre.txt included, which was
		// written after polling began.
		for (int i = 0; i < 100 && new File(remoto, "init/LOAD").list().length > 0; i++) {
			Thread.sleep(100);
		}
		assertResp("0", "Connection closed", invoke(vConnettore, "OPERATION", "CLOSECONNECT"));
		assertEquals("tre", leggi(new File(vDest, "tre.txt")));
		// 41 = 40 files + tre.txt; with no RELPATHFINAL they land directly in PATHDEST, and vDest
		// holds one more entry besides them.
		assertEquals(41, vDest.list().length - 1);
		// No event may have a RETCODE starting with a minus sign, so the concurrent PUT, the
		// refused GET and polling raised no error event.
		assertEquals(List.of(), eventi.stream().map(aEvento -> aEvento.getData("RETCODE") + " " + aEvento.getData("RETCODETEXT"))
				.filter(aTesto -> aTesto.startsWith("-")).toList());
	}

	@Test
	void getErroriDeiParametri() throws Exception {
		SPIIoTTelbetixToFtp vConnettore = connettore("ftp");
		String vLista = scrivi(new File(cartella, "parametri.txt"), "d").getPath();
		String vDest = new File(cartella, "parametri").getPath();
		// GET without ACTIONFILEORIG gives a NullPointerException text, and without DIRLISTFILE
		// -100 with the text as spelled. Neither starts polling, as ping false shows.
		assertResp("-100", "java.lang.NullPointerException", invoke(vConnettore, "OPERATION", "GET", "DIRLISTFILE", vLista, "PATHDEST", vDest));
		assertResp("-100", "File whith directory list is required", invoke(vConnettore, "OPERATION", "GET", "PATHDEST", vDest, "ACTIONFILEORIG", "DEL"));
		assertFalse(vConnettore.ping());
	}

	@Test
	void getSenzaLoadSegnalaIlPrimoSub() throws Exception {
		new File(remoto, "senzaload").mkdirs();
		SPIIoTTelbetixToFtp vConnettore = connettore("sftp");
		// A listed folder without a LOAD subfolder fails with -200 and FileNotFolderException, and
		// the event names sub1, the configuration's sub.
		assertResp("-200", "org.apache.commons.vfs2.FileNotFolderException", invoke(vConnettore, "OPERATION", "GET", "TIMEOUTCICLOVERIFICA", "1",
				"DIRLISTFILE", scrivi(new File(cartella, "senzaload.txt"), "/senzaload").getPath(),
				"PATHDEST", new File(cartella, "senzaload").getPath(), "ACTIONFILEORIG", "DEL"));
		invoke(vConnettore, "OPERATION", "CLOSECONNECT");
		assertEquals("sub1", eventi.get(0).getSubId());
		assertEquals("-200", eventi.get(0).getData("RETCODE"));
	}
}
