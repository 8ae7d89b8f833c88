/*
 * Implements IUSAgent in this JVM by starting a separate Java process from the bundled server.jar,
 * looking up the remote agent bound under an ID built from the workspace location, and forwarding
 * calls to it over RMI. Every RemoteException is turned into an unchecked exception by
 * getRuntimeException, which rethrows a runtime cause directly where there is one. Collections and
 * notifications returned to callers are wrappers that remember what they hand out, and update
 * listeners are exported as RMI callback objects. This lets dispose walk from collections to
 * notifications to listeners and unexport them all, after asking the server to stop and scheduling
 * its process to be destroyed a second later.
 */
package com.ti.fnc.client;

import com.ti.fnc.FNCPlugin;
import com.ti.fnc.server.IRemoteNotification;
import com.ti.fnc.server.IRemoteNotificationCollection;
import com.ti.fnc.server.IRemoteUSAgent;
import com.ti.fnc.server.IRemoteUpdateEvents;

import isus.INotification;
import isus.INotificationCollection;
import isus.IUSAgent;
import isus.IUpdateEvents;
import isus.NotificationProperty;
import isus.UpdateServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

@SuppressWarnings({ "nls", "unused" })
public class USAgent implements IUSAgent {
    
    // Remote stub taken from the registry; the wrapper methods below call through it and convert
    // RemoteException with getRuntimeException.
    private final IRemoteUSAgent delegate;
    // Child JVM returned by launchServer; destroyed by the constructor when the lookup fails, or
    // by the reaper job in dispose.
    private final Process serverProcess;
    
    // Every collection handed out by getNotificationCollection, kept so dispose can reach and
    // unexport the listener objects exported beneath it; entries are only added, never removed.
    private final Vector<NotificationCollection> garbage =
        new Vector<NotificationCollection>(1);
    
    // Blocks until the launched server prints an OK line or its output ends, and only then looks
    // the agent up.
    public USAgent() {
        // The ID joins the remote interface name and the workspace location, e.g.
        // "com.ti.fnc.server.IRemoteUSAgent:/home/u/ws", so agents for different workspaces use
        // different registry names; the same ID is passed to the server as its only argument.
        String instanceID =
            IRemoteUSAgent.class.getName() + ":" +
            Platform.getLocation().toString();
        
        // Declared outside the try so the catch blocks can destroy the child process after a
        // failed lookup.
        Process process = null;
        try {
            serverProcess = process = launchServer(instanceID);
            // getRegistry with no arguments refers to the RMI registry on the local host at the
            // default port.
            Registry registry = LocateRegistry.getRegistry();
            delegate = (IRemoteUSAgent)registry.lookup(instanceID);
        }
        catch (RemoteException e) {
            // The server started but the lookup failed, so the child process is destroyed before
            // the exception propagates and no server is left running.
            process.destroy();
            throw getRuntimeException(e);
        } 
        catch (NotBoundException e) {
            process.destroy();
            throw new UndeclaredThrowableException(e);
        }catch (IOException e) {
            // A plain IOException here comes from launchServer, which has then returned no process
            // to destroy.
            throw new UndeclaredThrowableException(e);
        }
    }

    public String getDatabaseDir() {
        try {
            return delegate.getDatabaseDir();
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }
    
    public long getIntervalElapse(String serverUrl) {
        try {
            return delegate.getIntervalElapse(serverUrl);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    // Each call wraps the remote collection in a new NotificationCollection and records it in
    // garbage, so repeated calls grow the list until dispose.
    public INotificationCollection getNotificationCollection(String flags) throws UpdateServiceException {
        try {
            NotificationCollection collection = new NotificationCollection(delegate.getNotificationCollection(flags));
            garbage.add(collection);
            return collection;
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public String getNotificationServerURL(String serverUrl) {
        try {
            return delegate.getNotificationServerURL(serverUrl);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public String getUserID() {
        try {
            return delegate.getUserID();
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public String getValue(String section, String key) {
        try {
            return delegate.getValue(section, key);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public boolean hasIntervalElapsed(String serverUrl) {
        try {
            return delegate.hasIntervalElapsed(serverUrl);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public boolean isConnectedToNotificationServer(String serverUrl) {
        try {
            return delegate.isConnectedToNotificationServer(serverUrl);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void register(String section, String instance, String productName, String version, String pluginName) {
        try {
            delegate.register(section, instance, productName, version, pluginName);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setActiveInstance(String section, String instance) {
        try {
            delegate.setActiveInstance(section, instance);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setCentralHome(String centralHome) {
        try {
            delegate.setCentralHome(centralHome);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setIntervalElapse(String serverUrl, long interval) {
        try {
            delegate.setIntervalElapse(serverUrl, interval);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setNotificationServerURL(String section, String serverUrl) {
        try {
            delegate.setNotificationServerURL(section, serverUrl);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setProductBaseDir(String productBaseDir) {
        try {
            delegate.setProductBaseDir(productBaseDir);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public int setUserID(String userID) {
        try {
            return delegate.setUserID(userID);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void setValue(String section, String key, String value) {
        try {
            delegate.setValue(section, key, value);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public boolean showNotifications(String serverUrl, int showOptionsFlag) throws UpdateServiceException {
        try {
            return delegate.showNotifications(serverUrl, showOptionsFlag);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    public void unRegister(String section, String pluginName) {
        try {
            delegate.unRegister(section, pluginName);
        }
        catch (RemoteException e) {
            throw getRuntimeException(e);
        }
    }

    // Order: request the remote dispose, schedule the process kill, then unexport every listener
    // exported through collections this agent handed out.
    public void dispose() {
        // Ask the server to shut down
        try {
            delegate.dispose();
        }
        catch (RemoteException e) {
            // server may already be gone
        }
        
        // Wait a little and then kill
        Job reaper = new Job("Server Reaper") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                serverProcess.destroy();
                return Status.OK_STATUS;
            }
        };
        // A system job is hidden from the progress UI by default; the 1000 ms delay gives the
        // server time to exit on its own before destroy is forced.
        reaper.setSystem(true);
        reaper.schedule(1000);
        
        // Unexporting the local callback objects stops the RMI runtime from keeping them reachable
        // for the server; the garbage lists themselves are not cleared.
        for (NotificationCollection collection : garbage) {
            collection.dispose();
        }
    }
    
    // Prefers the RemoteException's cause: a RuntimeException cause is returned as is, e.g. a
    // cause of IllegalStateException yields that IllegalStateException, while any other cause, or
    // the RemoteException itself when it has no cause, is wrapped in UndeclaredThrowableException.
    private RuntimeException getRuntimeException(RemoteException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException)
            return (RuntimeException)t;
        else
            return new UndeclaredThrowableException(t != null ? t : e);
    }
    
    // === private stuff ===
    
    private static Process launchServer(String instanceID) throws IOException {
        // Find the java.exe/javaw.exe
        File bin = new File(System.getProperty("java.home"), "bin");
        // javaw is used on Windows and java elsewhere, both taken from this JVM's java.home/bin,
        // so the server runs on the same Java installation; javaw starts no console window.
        File javaExecutable;
        if ("win32".equals(Platform.getOS()))
            javaExecutable = new File(bin, "javaw.exe");
        else
            javaExecutable = new File(bin, "java");
        
        // Find the file
        Bundle bundle = FNCPlugin.getInstance().getBundle();
        // Requires the plug-in to be active, since getInstance is null otherwise;
        // FileLocator.toFileURL gives a file-system URL for the bundle entry, extracting it if
        // needed, so a plain path can be passed to -jar.
        URL serverJarURL = bundle.getEntry("server.jar");
        File serverJar = new File(FileLocator.toFileURL(serverJarURL).getPath());
        
        // Construct the command
        ProcessBuilder pb = new ProcessBuilder();
        pb.command().add(javaExecutable.getAbsolutePath());
        // This JVM's proxy settings are copied as -D options so the server's network connections
        // go through the same proxies; properties that are not set here are skipped.
        passSysProp(pb, "java.net.useSystemProxies");
        passSysProp(pb, "http.proxyHost");
        passSysProp(pb, "http.proxyPort");
        passSysProp(pb, "http.nonProxyHosts");
        passSysProp(pb, "https.proxyHost");
        passSysProp(pb, "https.proxyPort");
        passSysProp(pb, "socksProxyHost");
        passSysProp(pb, "socksProxyPort");
        // The -D options must come before -jar, since everything after the jar path is handed to
        // the server's main method; here that is only the instance ID.
        pb.command().add("-jar");
        pb.command().add(serverJar.getAbsolutePath());
        pb.command().add(instanceID);
        
        // Merge error output into standard output and collect it until the server reports "OK"
        Process process = pb.redirectErrorStream(true).start();
        
        // Error output was merged into this stream, so both streams of the child are read here as
        // one, using the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            StringWriter buf = new StringWriter();
            PrintWriter out = new PrintWriter(buf);
            // Startup handshake: every line before an "OK" line is collected as error text. E.g.
            // output "warning" then "OK" still fails because errors is non-empty, and output that
            // ends without OK leaves line null, which fails too.
            while ((line = reader.readLine()) != null) {
                if ("OK".equals(line))
                    break;
                out.println(line);
            }
            out.close();
            
            String errors = buf.toString();
            if (errors.length() > 0 || line == null) {
                // Report the errors
                Status status = new Status(Status.ERROR, FNCPlugin.PLUGIN_ID, 0, errors, null);
                FNCPlugin.getInstance().getLog().log(status);
                // The process is destroyed before throwing so no half-started server remains; the
                // collected text is both logged to the plug-in log and used as the exception
                // message.
                process.destroy();
                throw new RuntimeException(errors);
            }
            
            // Return the process, whose rest of its output will be ignored
            return process;
        }
        finally {
            // Runs on both the success and failure paths, closing the process's output stream once
            // the handshake is over.
            reader.close();
        }
    }
    
    // Adds -Dprop=value only when the property is set in this JVM; e.g. http.proxyPort=8080
    // becomes -Dhttp.proxyPort=8080.
    private static void passSysProp(ProcessBuilder pb, String prop) {
        String value = System.getProperty(prop);
        if (value != null)
            pb.command().add("-D" + prop + "=" + value);
    }
    
    // Wraps one remote notification and maps each caller listener to the RemoteUpdateEvents
    // exported for it, so adding the same listener again reuses one exported object and removal
    // can find it.
    private class Notification implements INotification {
        
        private final IRemoteNotification delegate;
        private final Map<IUpdateEvents, RemoteUpdateEvents> updateEvents =
            new HashMap<IUpdateEvents, RemoteUpdateEvents>(1);
        
        public Notification(IRemoteNotification delegate) {
            this.delegate = delegate;
        }

        public void addUpdateListener(IUpdateEvents updateEvents) {
            try {
                // The stored value is the exported object itself rather than its stub; RMI
                // marshals an exported remote object as its stub, so the server receives a remote
                // reference on both the first and later adds.
                IRemoteUpdateEvents remoteUpdateEvents = this.updateEvents.get(updateEvents);
                if (remoteUpdateEvents == null) {
                    RemoteUpdateEvents svr = new RemoteUpdateEvents(updateEvents);
                    // Port 0 lets RMI choose an anonymous port on which the server calls back into
                    // this JVM.
                    remoteUpdateEvents = (IRemoteUpdateEvents)UnicastRemoteObject.exportObject(svr, 0);
                    this.updateEvents.put(updateEvents, svr);
                }

                // The remote add is made on every call, including when the listener was already in
                // the map.
                delegate.addUpdateListener(remoteUpdateEvents);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public long authenticate(String[][] authenticationParameters, StringBuffer message) {
            try {
                return delegate.authenticate(authenticationParameters, message);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public void cancelDownload() {
            try {
                delegate.cancelDownload();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public boolean download(String folder, boolean arg1) {
            try {
                return delegate.download(folder, arg1);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public boolean downloadAndExecute(boolean executeWithCLP) {
            try {
                return delegate.downloadAndExecute(executeWithCLP);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public void execute() {
            try {
                delegate.execute();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public int fileSynchronization(String productInstallDir, boolean fileSyncForAllFeatures) {
            try {
                return delegate.fileSynchronization(productInstallDir, fileSyncForAllFeatures);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public String[][] getAuthenticationParameters() {
            try {
                return delegate.getAuthenticationParameters();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        /**
         * The property is sent as its int value, so only a primitive crosses the RMI boundary.
         */
        public String getProperty(NotificationProperty propertyID) {
            try {
                return delegate.getProperty(propertyID.intValue());
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public boolean isMessage() {
            try {
                return delegate.isMessage();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public boolean isNextUse() {
            try {
                return delegate.isNextUse();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public boolean isUpdate() {
            try {
                return delegate.isUpdate();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public void removeUpdateListener(IUpdateEvents updateEvents) {
            try {
                // Removing from the map first makes a second removal of the same listener a no-op;
                // the server drops its reference before the local object is unexported.
                RemoteUpdateEvents remoteUpdateEvents = this.updateEvents.remove(updateEvents);
                if (remoteUpdateEvents != null) {
                    delegate.removeUpdateListener(remoteUpdateEvents);
                    try {
                        // With force false the object stays exported if calls to it are pending or
                        // in progress; NoSuchObjectException means it is already unexported, so it
                        // is ignored.
                        UnicastRemoteObject.unexportObject(remoteUpdateEvents, false);
                    }
                    catch (NoSuchObjectException e) {
                    }
                }
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public void setProperty(NotificationProperty propertyID, String value) {
            try {
                delegate.setProperty(propertyID.intValue(), value);
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }
        
        /**
         * Unexports every listener still in the map without telling the server; the map itself is
         * left unchanged.
         */
        public void dispose() {
            for (RemoteUpdateEvents events : updateEvents.values()) {
                events.dispose();
            }
        }

    }
    
    // Each item call creates a new Notification wrapper, even for an index already fetched, and
    // records it so dispose reaches that wrapper's listeners.
    private class NotificationCollection implements INotificationCollection {

        private final IRemoteNotificationCollection delegate;
        private final Vector<Notification> garbage =
            new Vector<Notification>();
        
        public NotificationCollection(IRemoteNotificationCollection delegate) {
            this.delegate = delegate;
        }

        public int getCount() {
            try {
                return delegate.getCount();
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public INotification item(int index) {
            try {
                Notification notification = new Notification(delegate.item(index));
                garbage.add(notification);
                return notification;
            }
            catch (RemoteException e) {
                throw getRuntimeException(e);
            }
        }

        public void dispose() {
            for (Notification notification : garbage) {
                notification.dispose();
            }
        }
    }
    
    // Callback object exported to the server: the server invokes these methods over RMI and each
    // forwards to the caller's IUpdateEvents, returning its boolean answer, so the listener runs
    // on an RMI runtime thread rather than the caller's.
    private class RemoteUpdateEvents implements IRemoteUpdateEvents {

        private final IUpdateEvents delegate;
        
        public RemoteUpdateEvents(IUpdateEvents delegate) {
            this.delegate = delegate;
        }

        public boolean OnDownloadBegin() {
            return delegate.OnDownloadBegin();
        }

        public boolean OnDownloadComplete() {
            return delegate.OnDownloadComplete();
        }

        public boolean OnDownloadError(String errorString) {
            return delegate.OnDownloadError(errorString);
        }

        public boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize) {
            return delegate.OnDownloadProgress(nTotalBlocks, nTransferredBlocks, maxSize);
        }

        public boolean OnInstallEnd(int nLastActionIndex) {
            return delegate.OnInstallEnd(nLastActionIndex);
        }

        public boolean OnInstallStart() {
            return delegate.OnInstallStart();
        }
        
        /**
         * Unexports without force; NoSuchObjectException, raised when this object is no longer
         * exported, is ignored.
         */
        public void dispose() {
            try {
                UnicastRemoteObject.unexportObject(this, false);
            }
            catch (NoSuchObjectException e) {
            }
        }

    }

}
