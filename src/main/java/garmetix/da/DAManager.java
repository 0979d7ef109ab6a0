/*
 * Package-private holder of the IP-range and client managers. Its constructor sets the Hibernate
 * project directory, then initializes Hibernate, and then stores both managers, which the getters
 * return unchanged.
 */
package garmetix.da;

import java.io.File;

import garmetix.da.util.Hibernate;

class DAManager implements IDAManager {

    private IIPRangeManager ipRangeManager;
    private IClientManager clientManager;

    DAManager(File PROJECT_DIRECTORY, IIPRangeManager ipRangeManager, IClientManager clientManager) {
        Hibernate.setProjectDirectory(PROJECT_DIRECTORY);
        Hibernate.initialize();
        this.ipRangeManager = ipRangeManager;
        this.clientManager = clientManager;
    }

    public IIPRangeManager getIPRangeManager() {
        return ipRangeManager;
    }

    public IClientManager getClientManager() {
        return clientManager;
    }

}
