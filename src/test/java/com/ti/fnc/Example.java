/*
 * Boots an Equinox framework inside this JVM with the plug-in from target/classes and the jars in
 * target/bundles. It then loads the plug-in's agent class through its bundle, registers a product,
 * lists the feed's notifications and downloads the first one with a printing listener. USAgentTest
 * reuses startHost, newAgent and Listener.
 */
package com.ti.fnc;

import isus.INotification;
import isus.INotificationCollection;
import isus.IUSAgent;
import isus.IUpdateEvents;
import isus.NotificationProperty;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

// Uses the plug-in's agent as a caller plug-in would. Arguments: a feed URL, a product name, a folder.
public class Example {

    public static void main(String[] args) throws Exception {
        // A fresh temporary directory gives each run its own workspace and configuration areas.
        IUSAgent agent = newAgent(startHost(Files.createTempDirectory("fnc").toFile()));
        agent.register("Example", "1", args[1], "1.0", "example");
        agent.setNotificationServerURL("Example", args[0]);
        INotificationCollection notifications = agent.getNotificationCollection("");
        for (int i = 0; i < notifications.getCount(); i++) {
            INotification notification = notifications.item(i);
            System.out.println(notification.getProperty(NotificationProperty.TYPE) + ": "
                + notification.getProperty(NotificationProperty.TITLE));
        }
        if (notifications.getCount() > 0) {
            INotification notification = notifications.item(0);
            notification.addUpdateListener(new Listener());
            notification.download(args[2], false);
        }
        // The agent is disposed before shutdown, because its class comes from a bundle that
        // shutdown stops.
        agent.dispose();
        EclipseStarter.shutdown();
    }

    // Starts the Eclipse runtime on Equinox with the plug-in, and returns the plug-in
    static Bundle startHost(File area) throws Exception {
        // Same default as the server's main, so remote objects exported in this JVM, such as
        // listener wrappers, also name localhost.
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", "localhost");
        // A reference: location makes the framework use the bundle where it lies instead of
        // copying it. @start marks the bundle to start at launch, and osgi.bundles takes the
        // entries separated by commas.
        StringBuilder bundles = new StringBuilder("reference:file:" + new File("target/classes").getAbsolutePath() + "@start");
        // target/bundles must exist, because listFiles returns null for a missing folder.
        for (File jar : new File("target/bundles").listFiles()) {
            // The framework itself stays on the class path
            if (!jar.getName().startsWith("org.eclipse.osgi-"))
                bundles.append(",reference:file:" + jar.getAbsolutePath() + "@start");
        }
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        properties.put("osgi.bundles", bundles.toString());
        // Makes startup return without running an Eclipse application, which leaves the framework
        // running for this code.
        properties.put("eclipse.ignoreApp", "true");
        // This caller and the plug-in share the agent's API
        properties.put("org.osgi.framework.system.packages.extra", "isus");
        EclipseStarter.setInitialProperties(properties);
        // The plug-in is found by symbolic name among every installed bundle.
        for (Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles()) {
            if (FNCPlugin.PLUGIN_ID.equals(bundle.getSymbolicName()))
                return bundle;
        }
        // null when the plug-in did not install, in which case newAgent throws
        // NullPointerException.
        return null;
    }

    static IUSAgent newAgent(Bundle plugin) throws Exception {
        // The class is loaded with the bundle's class loader. The cast to IUSAgent still works
        // because both sides take the isus package from the class path.
        return (IUSAgent)plugin.loadClass("com.ti.fnc.client.USAgent").getConstructor().newInstance();
    }

    // Prints each event, and keeps it
    static class Listener implements IUpdateEvents {

        /**
         * A synchronized Vector, because events may arrive on RMI threads while the test thread
         * reads the list.
         */
        final List<String> events = new Vector<String>();

        boolean event(String event) {
            System.out.println(event);
            // List.add returns true, so every callback answers true.
            return events.add(event);
        }

        public boolean OnDownloadBegin() {
            return event("begin");
        }

        public boolean OnDownloadComplete() {
            return event("complete");
        }

        public boolean OnDownloadError(String errorString) {
            return event("error: " + errorString);
        }

        public boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize) {
            return event("block " + nTransferredBlocks + " of " + nTotalBlocks + ", " + maxSize + " bytes");
        }

        public boolean OnInstallEnd(int nLastActionIndex) {
            return event("install end");
        }

        public boolean OnInstallStart() {
            return event("install start");
        }
    }
}
