/*
 * Runs as a separate process and puts an in-memory update agent behind RMI. main starts the
 * registry on the default port, or uses the one already running there, then exports a single
 * USAgentServer, binds it under the instance ID and prints OK. Each remote call goes straight to
 * the agent. Calls that return a collection or a notification export a new wrapper object each
 * time. Listeners passed in are wrapped so the agent's callbacks reach the client over RMI.
 * dispose unbinds the name and exits the process.
 */
package com.ti.fnc.server;

import isus.INotification;
import isus.INotificationCollection;
import isus.IUSAgent;
import isus.IUpdateEvents;
import isus.InMemoryAgent;
import isus.NotificationProperty;
import isus.UpdateServiceException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

// The main class of server.jar: serves the update-service agent under the instance ID, its only argument
@SuppressWarnings({ "nls" })
public class USAgentServer implements IRemoteUSAgent {

    // The registry holds only the stub, so the agent is held here while it is bound
    private static USAgentServer server;
    // Set once in main; dispose unbinds from this same registry.
    private static Registry registry;
    // Registry name taken from args[0], used both to bind and to unbind.
    private static String instanceID;

    // One agent holds all state for the process and serves every remote call. RMI may dispatch
    // calls from different clients on different threads.
    private final IUSAgent delegate = new InMemoryAgent();

    // Any failure before "OK" is printed and ends the process
    public static void main(String[] args) {
        // RMI writes this hostname into the references it exports. Defaulting to localhost makes
        // clients on the same machine connect through loopback, unless the property was already
        // given on the command line.
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", "localhost");
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException here, and the catch below
            // turns that into exit status 1.
            instanceID = args[0];
            try {
                // REGISTRY_PORT is 1099. createRegistry throws ExportException when that port is
                // already taken.
                registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
            }
            catch (ExportException e) {
                // Another process runs the default registry
                registry = LocateRegistry.getRegistry();
            }
            server = new USAgentServer();
            // rebind replaces any object already bound under this ID. Exporting on port 0 lets RMI
            // choose a free port.
            registry.rebind(instanceID, UnicastRemoteObject.exportObject(server, 0));
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // Reached only on success, because the catch exits first. After main returns, the exported
        // object keeps the JVM running so it can serve calls.
        System.out.println("OK");
    }

    public String getDatabaseDir() {
        return delegate.getDatabaseDir();
    }

    public long getIntervalElapse(String serverUrl) {
        return delegate.getIntervalElapse(serverUrl);
    }

    // Every call wraps the agent's current collection in a new remote object. The agent's
    // UpdateServiceException reaches the client unchanged because the remote interface declares
    // it.
    public IRemoteNotificationCollection getNotificationCollection(String flags) throws RemoteException, UpdateServiceException {
        return (IRemoteNotificationCollection)UnicastRemoteObject.exportObject(
            new RemoteNotificationCollection(delegate.getNotificationCollection(flags)), 0);
    }

    public String getNotificationServerURL(String section) {
        return delegate.getNotificationServerURL(section);
    }

    public String getUserID() {
        return delegate.getUserID();
    }

    public String getValue(String section, String key) {
        return delegate.getValue(section, key);
    }

    public boolean hasIntervalElapsed(String serverUrl) {
        return delegate.hasIntervalElapsed(serverUrl);
    }

    public boolean isConnectedToNotificationServer(String serverUrl) {
        return delegate.isConnectedToNotificationServer(serverUrl);
    }

    public void register(String section, String instance, String productName, String version, String pluginName) {
        delegate.register(section, instance, productName, version, pluginName);
    }

    public void setActiveInstance(String section, String instance) {
        delegate.setActiveInstance(section, instance);
    }

    public void setCentralHome(String centralHome) {
        delegate.setCentralHome(centralHome);
    }

    public void setIntervalElapse(String serverUrl, long interval) {
        delegate.setIntervalElapse(serverUrl, interval);
    }

    public void setNotificationServerURL(String section, String serverUrl) {
        delegate.setNotificationServerURL(section, serverUrl);
    }

    public void setProductBaseDir(String productBaseDir) {
        delegate.setProductBaseDir(productBaseDir);
    }

    public int setUserID(String userID) {
        return delegate.setUserID(userID);
    }

    public void setValue(String section, String key, String value) {
        delegate.setValue(section, key, value);
    }

    public boolean showNotifications(String serverUrl, int showOptionsFlag) throws UpdateServiceException {
        return delegate.showNotifications(serverUrl, showOptionsFlag);
    }

    public void unRegister(String section, String pluginName) {
        delegate.unRegister(section, pluginName);
    }

    // Ends the process, so this call fails for the caller
    public void dispose() throws RemoteException {
        delegate.dispose();
        try {
            // From here on, lookups of this instance ID fail.
            registry.unbind(instanceID);
        }
        catch (NotBoundException e) {
            // a later server of this workspace unbound it
        }
        // Status 0 marks a requested shutdown, unlike the 1 from a failed start in main.
        System.exit(0);
    }

    // getCount passes straight through. item exports a new RemoteNotification on every call, so
    // two calls with the same index give two distinct remote objects over the same notification.
    private static class RemoteNotificationCollection implements IRemoteNotificationCollection {

        private final INotificationCollection delegate;

        public RemoteNotificationCollection(INotificationCollection delegate) {
            this.delegate = delegate;
        }

        public int getCount() {
            return delegate.getCount();
        }

        public IRemoteNotification item(int index) throws RemoteException {
            return (IRemoteNotification)UnicastRemoteObject.exportObject(new RemoteNotification(delegate.item(index)), 0);
        }
    }

    // Converts int property IDs to NotificationProperty and wraps each remote listener before
    // handing it to the agent's notification.
    private static class RemoteNotification implements IRemoteNotification {

        private final INotification delegate;

        public RemoteNotification(INotification delegate) {
            this.delegate = delegate;
        }

        public void addUpdateListener(IRemoteUpdateEvents updateEvents) {
            // A new wrapper is made on every call. The agent still sees it as equal to an earlier
            // wrapper of the same client listener, because UpdateEvents compares the client
            // references it wraps.
            delegate.addUpdateListener(new UpdateEvents(updateEvents));
        }

        public long authenticate(String[][] authenticationParameters, StringBuffer message) {
            return delegate.authenticate(authenticationParameters, message);
        }

        public void cancelDownload() {
            delegate.cancelDownload();
        }

        public boolean download(String folder, boolean arg1) {
            return delegate.download(folder, arg1);
        }

        public boolean downloadAndExecute(boolean executeWithCLP) {
            return delegate.downloadAndExecute(executeWithCLP);
        }

        public void execute() {
            delegate.execute();
        }

        public int fileSynchronization(String productInstallDir, boolean fileSyncForAllFeatures) {
            return delegate.fileSynchronization(productInstallDir, fileSyncForAllFeatures);
        }

        public String[][] getAuthenticationParameters() {
            return delegate.getAuthenticationParameters();
        }

        public String getProperty(int propertyID) {
            // The ID is used as an ordinal: 0 gives the first declared constant of
            // NotificationProperty. A negative or too large ID throws
            // ArrayIndexOutOfBoundsException.
            return delegate.getProperty(NotificationProperty.values()[propertyID]);
        }

        public boolean isMessage() {
            return delegate.isMessage();
        }

        public boolean isNextUse() {
            return delegate.isNextUse();
        }

        public boolean isUpdate() {
            return delegate.isUpdate();
        }

        public void removeUpdateListener(IRemoteUpdateEvents updateEvents) {
            // This fresh wrapper can stand for the one added earlier only because equals and
            // hashCode go by the client reference. An agent that matches listeners with equals
            // therefore finds and removes the earlier wrapper.
            delegate.removeUpdateListener(new UpdateEvents(updateEvents));
        }

        public void setProperty(int propertyID, String value) {
            delegate.setProperty(NotificationProperty.values()[propertyID], value);
        }
    }

    // Passes each event on to the client's listener
    private static class UpdateEvents implements IUpdateEvents {

        private final IRemoteUpdateEvents delegate;

        public UpdateEvents(IRemoteUpdateEvents delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean equals(Object object) {
            // RMI references are equal when they point to the same exported object. So wrappers
            // made on separate add and remove calls for one client listener compare equal.
            return object instanceof UpdateEvents && ((UpdateEvents)object).delegate.equals(delegate);
        }

        @Override
        public int hashCode() {
            // Hashing by the client reference keeps hashCode consistent with equals, so wrappers
            // also work in hash-based collections.
            return delegate.hashCode();
        }

        public boolean OnDownloadBegin() {
            try {
                return delegate.OnDownloadBegin();
            }
            catch (RemoteException e) {
                // The agent's callback interface declares no checked exceptions. A failed call to
                // the client, for example when its process has gone, is therefore rethrown
                // unchecked into the agent code that fired the event.
                throw new UndeclaredThrowableException(e);
            }
        }

        public boolean OnDownloadComplete() {
            try {
                return delegate.OnDownloadComplete();
            }
            catch (RemoteException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public boolean OnDownloadError(String errorString) {
            try {
                return delegate.OnDownloadError(errorString);
            }
            catch (RemoteException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize) {
            try {
                return delegate.OnDownloadProgress(nTotalBlocks, nTransferredBlocks, maxSize);
            }
            catch (RemoteException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public boolean OnInstallEnd(int nLastActionIndex) {
            try {
                return delegate.OnInstallEnd(nLastActionIndex);
            }
            catch (RemoteException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public boolean OnInstallStart() {
            try {
                return delegate.OnInstallStart();
            }
            catch (RemoteException e) {
                throw new UndeclaredThrowableException(e);
            }
        }
    }
}
