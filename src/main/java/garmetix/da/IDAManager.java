/*
 * Single access point for the IP-range manager and the client manager.
 */
package garmetix.da;

public interface IDAManager {
    public IIPRangeManager getIPRangeManager();

    public IClientManager getClientManager();

}
