/*
 * Single unit of work run while an FTP session is open.
 */
package garmetix.transfer.client.ftp;

public interface ClientFileServerAction {

    void action() throws Throwable;
}
