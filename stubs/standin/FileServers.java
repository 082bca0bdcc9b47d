// Stand-in for the remote servers the connector uploads to and polls: an SFTP server (Apache MINA
// SSHD) and an FTP server (Apache FtpServer) on 127.0.0.1, both over one local folder, for one
// user.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.UnknownCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * FileServers ROOT USER PASSWORD serves ROOT over SFTP on port 2222 and over FTP on port 2121
 * until stopped. The system property vfs.sftp.sshdir names the folder, the same the connector
 * is run with, where the host key is kept and where known_hosts gets the SFTP server's key.
 */
public class FileServers {

	public static final String SSHDIR = "vfs.sftp.sshdir";
	private static final String HOST = "127.0.0.1";

	private SshServer iSftp;
	private FtpServer iFtp;
	private Listener iFtpListener;

	/**
	 * Port 0 takes a free port; getPortaSftp and getPortaFtp give the bound ones.
	 */
	public FileServers(File aRadice, String aUser, String aPassword, int aPortaSftp, int aPortaFtp) throws Exception {
		String vSshDir = System.getProperty(SSHDIR);
		if (vSshDir == null) {
			throw new IllegalStateException("-D" + SSHDIR + "=DIR is required");
		}
		File vDirSsh = new File(vSshDir);
		vDirSsh.mkdirs();
		// SFTP
		SimpleGeneratorHostKeyProvider vChiavi = new SimpleGeneratorHostKeyProvider(new File(vDirSsh, "hostkey.ser").toPath());
		this.iSftp = SshServer.setUpDefaultServer();
		this.iSftp.setHost(HOST);
		this.iSftp.setPort(aPortaSftp);
		this.iSftp.setKeyPairProvider(vChiavi);
		this.iSftp.setPasswordAuthenticator((aNome, aPassword2, aSessione) -> aUser.equals(aNome) && aPassword.equals(aPassword2));
		this.iSftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		this.iSftp.setFileSystemFactory(new VirtualFileSystemFactory(aRadice.getAbsoluteFile().toPath()));
		// VFS runs "id -u" when it opens an SFTP file system: the command is refused and VFS goes on.
		this.iSftp.setCommandFactory(UnknownCommandFactory.INSTANCE);
		this.iSftp.start();
		PublicKey vChiave = vChiavi.loadKeys(null).iterator().next().getPublic();
		Files.write(new File(vDirSsh, "known_hosts").toPath(),
				("[" + HOST + "]:" + getPortaSftp() + " " + PublicKeyEntry.toString(vChiave) + "\n").getBytes(StandardCharsets.UTF_8));
		// FTP
		FtpServerFactory vFactory = new FtpServerFactory();
		ListenerFactory vListenerFactory = new ListenerFactory();
		vListenerFactory.setServerAddress(HOST);
		vListenerFactory.setPort(aPortaFtp);
		this.iFtpListener = vListenerFactory.createListener();
		vFactory.addListener("default", this.iFtpListener);
		UserManager vUtenti = new PropertiesUserManagerFactory().createUserManager();
		BaseUser vUtente = new BaseUser();
		vUtente.setName(aUser);
		vUtente.setPassword(aPassword);
		vUtente.setHomeDirectory(aRadice.getAbsolutePath());
		List<Authority> vPermessi = new ArrayList<Authority>();
		vPermessi.add(new WritePermission());
		vUtente.setAuthorities(vPermessi);
		vUtenti.save(vUtente);
		vFactory.setUserManager(vUtenti);
		this.iFtp = vFactory.createServer();
		this.iFtp.start();
	}

	public int getPortaSftp() {
		return this.iSftp.getPort();
	}

	public int getPortaFtp() {
		return this.iFtpListener.getPort();
	}

	public void stop() throws Exception {
		this.iFtp.stop();
		this.iSftp.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: FileServers ROOT USER PASSWORD (with -D" + SSHDIR + "=DIR)");
			System.exit(2);
		}
		File vRadice = new File(args[0]);
		vRadice.mkdirs();
		FileServers vServer = new FileServers(vRadice, args[1], args[2], 2222, 2121);
		System.out.println("SFTP on " + HOST + ":" + vServer.getPortaSftp() + ", FTP on " + HOST + ":" + vServer.getPortaFtp()
				+ ", serving " + vRadice.getAbsolutePath());
		Thread.currentThread().join();
	}
}
