/*
 * Remote form of the update-service agent, which USAgentServer exports under an instance ID in the
 * RMI registry. Each method mirrors IUSAgent and adds RemoteException, which a client gets when
 * the call or the connection fails.
 */
package com.ti.fnc.server;

import isus.UpdateServiceException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteUSAgent extends Remote {

    String getDatabaseDir() throws RemoteException;

    long getIntervalElapse(String serverUrl) throws RemoteException;

    /**
     * The collection returned is itself a remote object, so the notifications stay in the server
     * process and each call on them is a round trip.
     */
    IRemoteNotificationCollection getNotificationCollection(String flags) throws RemoteException, UpdateServiceException;

    String getNotificationServerURL(String section) throws RemoteException;

    String getUserID() throws RemoteException;

    String getValue(String section, String key) throws RemoteException;

    boolean hasIntervalElapsed(String serverUrl) throws RemoteException;

    boolean isConnectedToNotificationServer(String serverUrl) throws RemoteException;

    void register(String section, String instance, String productName, String version, String pluginName) throws RemoteException;

    void setActiveInstance(String section, String instance) throws RemoteException;

    void setCentralHome(String centralHome) throws RemoteException;

    void setIntervalElapse(String serverUrl, long interval) throws RemoteException;

    void setNotificationServerURL(String section, String serverUrl) throws RemoteException;

    void setProductBaseDir(String productBaseDir) throws RemoteException;

    int setUserID(String userID) throws RemoteException;

    void setValue(String section, String key, String value) throws RemoteException;

    boolean showNotifications(String serverUrl, int showOptionsFlag) throws RemoteException, UpdateServiceException;

    void unRegister(String section, String pluginName) throws RemoteException;

    /**
     * After this the instance ID is unbound and the server process exits while the call is still
     * open.
     */
    void dispose() throws RemoteException;
}
