/*
 * Client contract for file transfer: set connection settings, upload a solution file, download an
 * execution's file.
 */
package garmetix.transfer.client;

import java.io.File;

import garmetix.transfer.properties.SocketProperties;

public interface ClientFileServer {

    void setFTPProperties(SocketProperties conf);

    void uploadSolution(File solution) throws Throwable;

    File downloadExecution(Long executionID, File where) throws Throwable;
}
