/*
 * Transfers files to and from an FTP server with Apache Commons Net, opening one session per
 * transfer. Each public transfer wraps its work in a ClientFileServerAction and hands it to
 * action, which connects, logs in, sets binary mode, runs the work, then logs out and disconnects.
 * setFTPProperties must be called first, since action reads host, port and credentials from the
 * stored properties.
 */
package garmetix.transfer.client.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

import garmetix.transfer.client.ClientFileServer;
import garmetix.transfer.properties.FTPProperties;
import garmetix.transfer.properties.SocketProperties;

public class ClientFileServerByFTP implements ClientFileServer {

    protected int minPortActiveMode;

    protected int maxPortActiveMode;

    protected FTPClient client;

    protected FTPProperties properties;

    /**
     * initialize runs here, inside the constructor, so an overriding subclass version executes
     * before the subclass constructor has set its own fields.
     */
    public ClientFileServerByFTP(int minPortActiveMode, int maxPortActiveMode) {
        this.minPortActiveMode = minPortActiveMode;
        this.maxPortActiveMode = maxPortActiveMode;
        this.initialize();
    }

    protected void initialize() {
        this.client = new FTPClient();
    }

    /**
     * Hook for subclasses that need to set up SSL before connecting.
     */
    protected void initializeSSL() throws Throwable {
    }

    /**
     * Synchronized like action, so the settings cannot be swapped while a transfer on this
     * instance holds the lock.
     */
    @Override
    public synchronized void setFTPProperties(SocketProperties conf) {
        // A conf that is not an FTPProperties throws ClassCastException here.
        this.properties = (FTPProperties) conf;
    }

    @Override
    public void uploadSolution(final File solution) throws Throwable {
        this.action(new ClientFileServerAction() {

            @Override
            public void action() throws Throwable {
                String sep = ClientFileServerByFTP.this.properties.getSeparator();
                // Example: separator "/", solutions directory "sol" and file a.zip give the remote
                // path sol/a.zip.part.
                String remotePath = ClientFileServerByFTP.this.properties.getSolutionsDirectory() + sep + solution.getName() + ".part";
                InputStream is = new BufferedInputStream(new FileInputStream(solution));
                try {
                    // storeFile reports failure by returning false, so that is turned into an
                    // exception here.
                    if (!ClientFileServerByFTP.this.client.storeFile(remotePath, is)) {
                        throw new IOException("The FTP server did not store " + remotePath);
                    }
                } finally {
                    is.close();
                }
            }
        });
    }

    @Override
    public File downloadExecution(final Long executionID, final File directory) throws Throwable {
        // A one-element array lets the anonymous action hand the downloaded file back, since
        // captured locals must be final.
        final File[] file = new File[1];
        this.action(new ClientFileServerAction() {

            @Override
            public void action() throws Throwable {
                File outputFile = new File(directory, executionID + ".zip");
                File temporaryFile = new File(directory, executionID + ".part");
                String sep = ClientFileServerByFTP.this.properties.getSeparator();
                // Example: executionID 42, executions directory "exec" and separator "/" fetch
                // exec/42/42.zip into 42.part, which is then renamed 42.zip.
                String remotePath = ClientFileServerByFTP.this.properties.getExecutionsDirectory() + sep + executionID + sep + executionID + ".zip";
                OutputStream os = new BufferedOutputStream(new FileOutputStream(temporaryFile));
                try {
                    if (!ClientFileServerByFTP.this.client.retrieveFile(remotePath, os)) {
                        throw new IOException("The FTP server did not send " + remotePath);
                    }
                } finally {
                    os.close();
                }
                // The file is only returned once the rename succeeds; otherwise file[0] stays null
                // and the method returns null.
                if (temporaryFile.renameTo(outputFile)) {
                    file[0] = outputFile;
                }
            }
        });
        return file[0];
    }

    /**
     * Connects and logs in to the FTP server, runs the given action and
     * always logs out and disconnects afterwards.
     */
    public synchronized void action(ClientFileServerAction clientAction) throws Throwable {
        try {
            // Turned off so a data connection is accepted even from a host other than the one on
            // the control connection.
            this.client.setRemoteVerificationEnabled(false);
            this.client.setBufferSize(1024);
            this.client.setControlEncoding("UTF-8");
            // In active mode the server connects back to this client on a port from the configured
            // range.
            this.client.enterLocalActiveMode();
            this.client.setActivePortRange(this.minPortActiveMode, this.maxPortActiveMode);
            // Runs before connect so an SSL subclass has its key and trust managers in place
            // before the handshake.
            this.initializeSSL();
            this.client.connect(this.properties.getHost(), this.properties.getPort());
            if (!FTPReply.isPositiveCompletion(this.client.getReplyCode())) {
                throw new IOException("FTP server refused connection");
            }
            if (!this.client.login(this.properties.getUserName(), this.properties.getUserPassword())) {
                throw new IOException("The user or password are incorrect to communicate with FTP server");
            }
            // Binary mode keeps zip contents byte-for-byte, with no line-ending conversion.
            this.client.setFileType(FTP.BINARY_FILE_TYPE);
            clientAction.action();
        } catch (FTPConnectionClosedException e) {
            FTPReply.isPositiveCompletion(this.client.getReplyCode());
            // A closed connection is rethrown as a plain IOException with the same message.
            throw new IOException(e.getMessage());
        } finally {
            // The nested finally makes disconnect run even when logout throws.
            try {
                if (this.client.isConnected()) {
                    this.client.logout();
                }
            } finally {
                if (this.client.isConnected()) {
                    this.client.disconnect();
                }
            }
        }
    }
}
