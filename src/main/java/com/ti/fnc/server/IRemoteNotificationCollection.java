/*
 * Remote list of notifications; each item call exports a new remote notification.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteNotificationCollection extends Remote {

    int getCount() throws RemoteException;

    IRemoteNotification item(int index) throws RemoteException;
}
