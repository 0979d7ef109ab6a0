/*
 * Adds implicit SSL to the FTP transfers: before each connection it writes the keystore bytes from
 * the properties into the project directory, then loads that file to build the key and trust
 * managers given to the FTPSClient. The properties set on it must be an FTPSProperties.
 */
package garmetix.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTPSClient;

import garmetix.transfer.properties.FTPSProperties;

public class ClientFileServerByFTPS extends ClientFileServerByFTP {

    private File PROJECT_DIRECTORY;

    public ClientFileServerByFTPS(int minPortActiveMode, int maxPortActiveMode, File PROJECT_DIRECTORY) throws Throwable {
        super(minPortActiveMode, maxPortActiveMode);
        this.PROJECT_DIRECTORY = PROJECT_DIRECTORY;
    }

    @Override
    protected void initialize() {
        // Implicit mode: SSL starts as soon as the connection opens, with no negotiation command.
        this.client = new FTPSClient("SSL", true);
    }

    /**
     * Writes the keystore from the properties to the project directory and
     * configures the key and trust managers from it.
     */
    @Override
    protected void initializeSSL() throws Throwable {
        try {
            FTPSProperties conf = (FTPSProperties) this.properties;
            // The keystore file is rewritten before every connection, and both manager methods
            // read it back from this path.
            File keystore = new File(this.PROJECT_DIRECTORY, conf.getKeystoreFileName());
            keystore.delete();
            OutputStream os = new FileOutputStream(keystore);
            os.write(conf.getKeystoreFileBytes());
            os.close();
            os = null;
            ((FTPSClient) this.client).setKeyManager(this.getKeyManagers(conf)[0]);
            ((FTPSClient) this.client).setTrustManager(this.getTrustManagers(conf)[0]);
        } catch (IOException e) {
            // IO failures pass through unchanged; any other failure, such as a bad password or
            // keystore format, becomes one generic IOException.
            throw e;
        } catch (Throwable e) {
            throw new IOException("The connection with the FTP server through SSL is not possible");
        }
    }

    /**
     * The same keystore and password serve as key store here and trust store below; only the first
     * manager of each kind is used.
     */
    private KeyManager[] getKeyManagers(FTPSProperties conf) throws Throwable {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(new File(this.PROJECT_DIRECTORY, conf.getKeystoreFileName())), conf.getKeystorePassword().toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, conf.getKeyPassword().toCharArray());
        return kmf.getKeyManagers();
    }

    private TrustManager[] getTrustManagers(FTPSProperties conf) throws Throwable {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(new File(this.PROJECT_DIRECTORY, conf.getKeystoreFileName())), conf.getKeystorePassword().toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return tmf.getTrustManagers();
    }
}
