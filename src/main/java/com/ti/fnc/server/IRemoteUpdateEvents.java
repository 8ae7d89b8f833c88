/*
 * Callback interface that a client exports so the server can pass download and install events back
 * over RMI. The server wraps it in UpdateEvents, which rethrows a failed callback as
 * UndeclaredThrowableException.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteUpdateEvents extends Remote {

    boolean OnDownloadBegin() throws RemoteException;

    boolean OnDownloadComplete() throws RemoteException;

    boolean OnDownloadError(String errorString) throws RemoteException;

    boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize) throws RemoteException;

    boolean OnInstallEnd(int nLastActionIndex) throws RemoteException;

    boolean OnInstallStart() throws RemoteException;
}
