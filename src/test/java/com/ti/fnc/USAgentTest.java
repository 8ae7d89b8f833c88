/*
 * Integration test of the plug-in's agent. One framework and one agent are started for the whole
 * class. The feed file lists four notifications, three for product A and one for B, and each
 * points to a six-byte zip. Product A is registered under section S. The tests cover settings,
 * filtering and notification types, feed checks, downloads with listeners and cancellation,
 * authentication, and the end of a disposed agent's server process. Tests that change the
 * registration or the feed URL put them back, because all tests share the agent.
 */
package com.ti.fnc;

import static org.junit.Assert.*;

import isus.*;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.rmi.*;
import java.rmi.server.RemoteObject;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class USAgentTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Bundle plugin;
    private static IUSAgent agent;
    private static String feed;

    @BeforeClass
    public static void start() throws Exception {
        plugin = Example.startHost(folder.newFolder());
        agent = Example.newAgent(plugin);
        // The newline ends each feed line, since the zip URL is the last of the four tab-separated
        // fields.
        String zip = write("a.zip", "update") + "\n";
        // The test expects only lines naming a registered product to count, so the B line drops
        // out while only A is registered.
        feed = write("feed", "update\tA\tA 2\t" + zip + "message\tA\tM\t" + zip + "nextuse\tA\tN\t" + zip + "update\tB\tB\t" + zip);
        agent.register("S", "1", "A", "2", "a");
        agent.setNotificationServerURL("S", feed);
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.dispose();
        EclipseStarter.shutdown();
    }

    @Test
    public void pluginStartsAndStops() throws Exception {
        // getInstance is read from the bundle's own copy of FNCPlugin, which is a different class
        // from the one on the test class path.
        Method getInstance = plugin.loadClass("com.ti.fnc.FNCPlugin").getMethod("getInstance");
        assertNotNull(getInstance.invoke(null));
        plugin.stop();
        assertNull(getInstance.invoke(null));
        // Restarted so later tests still find a running plug-in.
        plugin.start();
    }

    @Test
    public void agentStartReportsServerOutput() throws Exception {
        File java = new File(folder.newFolder("jre", "bin"), "java");
        // A fake java that prints a line, then OK, and after one second creates a marker file
        // beside itself.
        Files.write(java.toPath(), "#!/bin/sh\necho no server\necho OK\nsleep 1\ntouch $0.left\n".getBytes());
        java.setExecutable(true);
        String javaHome = System.getProperty("java.home");
        // The test expects the agent's constructor to run this script in place of a real JVM.
        System.setProperty("java.home", java.getParentFile().getParent());
        try {
            Example.newAgent(plugin);
            fail();
        }
        catch (InvocationTargetException e) {
            // The constructor's failure carries the text printed before OK.
            assertEquals("no server\n", e.getCause().getMessage());
            Thread.sleep(2000);
            // No marker means the script was stopped before its sleep ended.
            assertFalse(new File(java + ".left").exists());
        }
        finally {
            // Restored in finally so later agents start the real JVM.
            System.setProperty("java.home", javaHome);
        }
    }

    @Test
    public void settingsAndUserID() {
        agent.setValue("S", "key", "value");
        assertEquals("value", agent.getValue("S", "key"));
        agent.setCentralHome("/central");
        assertEquals("/central", agent.getDatabaseDir());
        assertEquals(0, agent.setUserID("user"));
        assertEquals("user", agent.getUserID());
    }

    @Test
    public void notificationsOfRegisteredProducts() throws Exception {
        INotificationCollection notifications = agent.getNotificationCollection("");
        assertEquals(3, notifications.getCount());
        INotification update = notifications.item(0);
        // Changing a property on the server copy is seen by the next getProperty. The first line's
        // TITLE is "A 2", so the result is "A 2 C".
        update.setProperty(NotificationProperty.PRODUCT, "C");
        assertEquals("A 2 C", update.getProperty(NotificationProperty.TITLE) + " " + update.getProperty(NotificationProperty.PRODUCT));
        // Items keep feed order: update, message, nextuse.
        assertTrue(update.isUpdate() && notifications.item(1).isMessage() && notifications.item(2).isNextUse());
        agent.unRegister("S", "a");
        // With no product registered, no feed line is kept.
        assertEquals(0, agent.getNotificationCollection("").getCount());
        agent.register("S", "1", "A", "2", "a");
        // Reading a file that does not exist must fail with a message that names the URL.
        agent.setNotificationServerURL("S", feed + "-missing");
        try {
            agent.getNotificationCollection("");
            fail();
        }
        catch (UpdateServiceException e) {
            assertTrue(e.getMessage().contains("missing"));
        }
        finally {
            // Restores the feed for the other tests.
            agent.setNotificationServerURL("S", feed);
        }
    }

    @Test
    public void notificationServer() throws Exception {
        String empty = write("empty", "");
        // An empty feed file, which can be reached but has no notifications.
        agent.setIntervalElapse(empty, 3600);
        // The feed has never been read, so the interval counts as elapsed.
        assertTrue(agent.hasIntervalElapsed(empty));
        // A successful check reads the feed and records the time, so with 3600 seconds the
        // interval has not elapsed right afterwards.
        assertTrue(agent.isConnectedToNotificationServer(empty));
        assertFalse(agent.hasIntervalElapsed(empty));
        agent.setIntervalElapse(empty, 0);
        // An interval of 0 counts as elapsed at once.
        assertTrue(agent.hasIntervalElapsed(empty));
        assertFalse(agent.isConnectedToNotificationServer(feed + "-missing"));
        assertEquals(feed, agent.getNotificationServerURL("S"));
        // false for the empty feed and true for the real one, which has notifications for A.
        assertFalse(agent.showNotifications(empty, 0));
        assertTrue(agent.showNotifications(feed, 0));
    }

    @Test
    public void downloadWithListeners() throws Exception {
        final INotification notification = agent.getNotificationCollection("").item(0);
        Example.Listener listener = new Example.Listener();
        notification.addUpdateListener(listener);
        // Added twice, yet each event is recorded once below, so adding the same listener again
        // has no effect.
        notification.addUpdateListener(listener);
        String target = folder.newFolder().getPath();
        assertTrue(notification.download(target, false));
        notification.execute();
        // The six-byte zip arrives as one block. The list has five entries, because "block 1 of 1,
        // 6 bytes" is a single event.
        assertEquals("[begin, block 1 of 1, 6 bytes, complete, install start, install end]", listener.events.toString());
        // The target folder now holds only the downloaded zip.
        assertEquals(1, notification.fileSynchronization(target, true));
        // Removed before the second download, so the size check at the end proves it got no more
        // events.
        notification.removeUpdateListener(listener);
        // Cancels from inside the progress callback, so copying stops after the first block and
        // download returns false.
        Example.Listener canceller = new Example.Listener() {
            @Override
            public boolean OnDownloadProgress(int nTotalBlocks, int nTransferredBlocks, int maxSize) {
                notification.cancelDownload();
                return true;
            }
        };
        notification.addUpdateListener(canceller);
        assertFalse(notification.download(target, false));
        // The overridden progress callback records nothing, so event 0 is begin and event 1 is the
        // error, whose text ends with "cancelled".
        assertTrue(canceller.events.get(1).endsWith("cancelled"));
        assertEquals(5, listener.events.size());
    }

    @Test
    public void authentication() throws Exception {
        INotification notification = agent.getNotificationCollection("").item(0);
        String[][] parameters = { { "user", "me" } };
        // 0 when every parameter has a non-empty value. The parameters are kept and given back by
        // getAuthenticationParameters.
        assertEquals(0, notification.authenticate(parameters, new StringBuffer()));
        assertArrayEquals(parameters, notification.getAuthenticationParameters());
        // An empty value gives 1.
        assertEquals(1, notification.authenticate(new String[][] { { "user", "" } }, new StringBuffer()));
    }

    @Test
    public void disposeEndsServerAndUnexportsListeners() throws Exception {
        // A second agent with its own server process, so disposing it leaves the shared agent
        // running.
        IUSAgent second = Example.newAgent(plugin);
        second.register("S", "1", "A", "2", "a");
        second.setNotificationServerURL("S", feed);
        INotification notification = second.getNotificationCollection("").item(0);
        notification.addUpdateListener(new Example.Listener());
        // Takes the listener wrapper from the client's private updateEvents map.
        Remote wrapper = (Remote)((Map<?, ?>)field(notification, "updateEvents")).values().iterator().next();
        second.dispose();
        // The server process must end within ten seconds.
        assertTrue(((Process)field(second, "serverProcess")).waitFor(10, TimeUnit.SECONDS));
        try {
            // toStub throws NoSuchObjectException once the wrapper is no longer exported, which
            // the test expects after dispose.
            RemoteObject.toStub(wrapper);
            fail();
        }
        catch (NoSuchObjectException e) {
        }
    }

    private static String write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file.toURI().toString();
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
