package garmetix.da;

import java.io.File;

import garmetix.da.util.Hibernate;

/**
 * Builds the data-access facade and prepares the shared Hibernate helper before any manager is
 * used.
 */
class DAManager implements IDAManager {

    private IIPRangeManager ipr;
    private IClientManager client;

    DAManager(File PROYECT_DIRECTORY, IIPRangeManager ipr, IClientManager client) {
        // The project directory is set before initialize, so initialization runs with that
        // directory.
        Hibernate.setProyectDirectory(PROYECT_DIRECTORY);
        Hibernate.initialize();
        this.ipr = ipr;
        this.client = client;
    }

    public IIPRangeManager getIPRangeManager() {
        return ipr;
    }

    public IClientManager getClientManager() {
        return client;
    }

}
