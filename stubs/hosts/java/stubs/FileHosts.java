/*
 * Stand-in for the file peers the app talks to, none of which can be had here: the RMS server's FTP
 * (rms.example, Constants.username), the log FTP (ftp.example), each inverter's FTP (users ftpuser
 * and ftp_user) and the SFTP server of Log_File_Upload_Download. Apache FtpServer on 127.0.0.1:21
 * and Apache MINA SSHD's SFTP on 127.0.0.1:22 do the work, each user on a folder under a temporary
 * root holding the paths the code names.
 */
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class FileHosts {
    /** The RMS server's FTP: its upload folder and its firmware folder. */
    public final File serverUp, firmware;
    /** The log server's FTP folder (ftp.example). */
    public final File logServerUp;
    /** An inverter's FTP root, and the data folder beside it. */
    public final File inverter, inverterData;
    /** The SFTP server's upload folder. */
    public final File sftpUp;
    private final File root;

    private FileHosts(File root) {
        this.root = root;
        serverUp = new File(root, "server/var/www/html/sync/up");
        firmware = new File(root, "server/var/www/html/sync/firmware");
        logServerUp = new File(root, "log/var/www/html2/sync/up");
        inverter = new File(root, "inverter");
        inverterData = new File(root, "inverter/home/ftpuser/data");
        sftpUp = new File(root, "sftp/var/www/html/sync/up");
    }

    public static FileHosts start() throws IOException, FtpException {
        FileHosts hosts = new FileHosts(Files.createTempDirectory("file-hosts").toFile());
        hosts.clear();

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        serverFactory.addListener("default", listener.createListener());
        hosts.addUser(serverFactory, "USERNAME", "PASSWORD", "server");
        hosts.addUser(serverFactory, "FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER", "log");
        hosts.addUser(serverFactory, "ftpuser", "FTP_PASSWORD", "inverter");
        hosts.addUser(serverFactory, "ftp_user", "<FTP_PASSWORD>", "inverter");
        FtpServer ftpServer = serverFactory.createServer();
        ftpServer.start();

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "sftp_user".equals(user) && "<SFTP_PASSWORD>".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(new File(hosts.root, "sftp").toPath()));
        sshd.start();
        return hosts;
    }

    /** Empties every folder. */
    public void clear() throws IOException {
        for (File dir : new File[]{serverUp, firmware, logServerUp, inverter, sftpUp}) {
            delete(dir);
        }
        for (File dir : new File[]{serverUp, firmware, logServerUp, inverterData, sftpUp}) {
            dir.mkdirs();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private void addUser(FtpServerFactory factory, String name, String password, String home) throws FtpException {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(new File(root, home).getAbsolutePath());
        List<Authority> authorities = Collections.singletonList(new WritePermission());
        user.setAuthorities(authorities);
        factory.getUserManager().save(user);
    }
}
