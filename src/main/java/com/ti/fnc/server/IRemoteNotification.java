/*
 * Remote form of one update notification, which USAgentServer serves over RMI by wrapping an
 * in-process notification. The methods mirror the agent's notification API, but property IDs
 * travel as int ordinals and listeners travel as remote callback objects.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteNotification extends Remote {

    void addUpdateListener(IRemoteUpdateEvents updateEvents) throws RemoteException;

    long authenticate(String[][] authenticationParameters, StringBuffer message) throws RemoteException;

    void cancelDownload() throws RemoteException;

    boolean download(String folder, boolean arg1) throws RemoteException;

    boolean downloadAndExecute(boolean executeWithCLP) throws RemoteException;

    void execute() throws RemoteException;

    int fileSynchronization(String productInstallDir, boolean fileSyncForAllFeatures) throws RemoteException;

    String[][] getAuthenticationParameters() throws RemoteException;

    /**
     * propertyID is an ordinal that the server turns into a NotificationProperty constant. It must
     * lie between 0 and the number of constants minus one, or the server throws
     * ArrayIndexOutOfBoundsException.
     */
    String getProperty(int propertyID) throws RemoteException;

    boolean isMessage() throws RemoteException;

    boolean isNextUse() throws RemoteException;

    boolean isUpdate() throws RemoteException;

    void removeUpdateListener(IRemoteUpdateEvents updateEvents) throws RemoteException;

    void setProperty(int propertyID, String value) throws RemoteException;
}
