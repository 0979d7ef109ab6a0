/*
 * Downloads the execution with the given id, unzips it into the execution directory and then tells
 * the server via allowHelpToServer. After that it blocks on its own monitor. The thread stays
 * blocked until something calls notify on this object.
 */
package garmetix.requestserver;

import java.io.File;

import garmetix.transfer.client.ClientFileServer;
import garmetix.util.Util;

/**
 * Pobiera i rozpakowuje wykonanie problemu, aby pomóc innemu serwerowi.
 */
public class ProblemHelp extends Thread {

    private long                  id;
    private File                  EXECUTION_DIRECTORY;
    private boolean               isWait;
    private ServerToHelp          serverToHelp;
    private ClientFileServer      clientFileServer;

    public ProblemHelp(long id_, ServerToHelp serverToHelp_, ClientFileServer clientFileServer_, File EXECUTION_DIRECTORY_) {
        id = id_;
        serverToHelp = serverToHelp_;
        clientFileServer = clientFileServer_;
        
        EXECUTION_DIRECTORY = EXECUTION_DIRECTORY_;
        EXECUTION_DIRECTORY.mkdirs();

        setPriority(Thread.MAX_PRIORITY - 1);
    }

    @Override
    public void run() {
        try {
            File downloadedFile = clientFileServer.downloadExecution(id, EXECUTION_DIRECTORY);
            // A null download ends the thread without signalling the server.
            if (downloadedFile != null) {
                Util.unzip(EXECUTION_DIRECTORY, downloadedFile);
                // The flag is set and the server is told while the lock is held, so a notify
                // cannot arrive before wait begins.
                synchronized (this) {
                    isWait = true;
                    serverToHelp.allowHelpToServer();
                    wait();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    synchronized boolean isWait() {
        return isWait;
    }

    public File getEXECUTION_DIRECTORY() {
        return EXECUTION_DIRECTORY;
    }
}
