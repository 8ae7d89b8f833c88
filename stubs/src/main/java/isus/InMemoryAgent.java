// Stand-in for the update-service agent, over a text feed (README.md)
package isus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryAgent implements IUSAgent {

    private final Map<String, String> values = new HashMap<String, String>();
    // Product names by section and plug-in name
    private final Map<String, String> products = new HashMap<String, String>();
    private final Map<String, String> serverUrls = new HashMap<String, String>();
    // Seconds by server URL
    private final Map<String, Long> intervals = new HashMap<String, Long>();
    // Time of the last read by server URL
    private final Map<String, Long> lastReads = new HashMap<String, Long>();

    public String getDatabaseDir() {
        return getValue("", "CentralHome");
    }

    public long getIntervalElapse(String serverUrl) {
        Long interval = intervals.get(serverUrl);
        return interval != null ? interval : 0;
    }

    public INotificationCollection getNotificationCollection(String flags) throws UpdateServiceException {
        final List<INotification> notifications = new ArrayList<INotification>();
        for (String serverUrl : serverUrls.values())
            notifications.addAll(read(serverUrl));
        return new INotificationCollection() {
            public int getCount() {
                return notifications.size();
            }

            public INotification item(int index) {
                return notifications.get(index);
            }
        };
    }

    public String getNotificationServerURL(String section) {
        return serverUrls.get(section);
    }

    public String getUserID() {
        return getValue("", "UserID");
    }

    public String getValue(String section, String key) {
        return values.get(section + "\n" + key);
    }

    public boolean hasIntervalElapsed(String serverUrl) {
        Long lastRead = lastReads.get(serverUrl);
        return lastRead == null || System.currentTimeMillis() - lastRead >= getIntervalElapse(serverUrl) * 1000;
    }

    public boolean isConnectedToNotificationServer(String serverUrl) {
        try {
            read(serverUrl);
            return true;
        }
        catch (UpdateServiceException e) {
            return false;
        }
    }

    public void register(String section, String instance, String productName, String version, String pluginName) {
        products.put(section + "\n" + pluginName, productName);
    }

    public void setActiveInstance(String section, String instance) {
        setValue(section, "ActiveInstance", instance);
    }

    public void setCentralHome(String centralHome) {
        setValue("", "CentralHome", centralHome);
    }

    public void setIntervalElapse(String serverUrl, long interval) {
        intervals.put(serverUrl, interval);
    }

    public void setNotificationServerURL(String section, String serverUrl) {
        serverUrls.put(section, serverUrl);
    }

    public void setProductBaseDir(String productBaseDir) {
        setValue("", "ProductBaseDir", productBaseDir);
    }

    public int setUserID(String userID) {
        setValue("", "UserID", userID);
        return 0;
    }

    public void setValue(String section, String key, String value) {
        values.put(section + "\n" + key, value);
    }

    public boolean showNotifications(String serverUrl, int showOptionsFlag) throws UpdateServiceException {
        // There is no window here
        return !read(serverUrl).isEmpty();
    }

    public void unRegister(String section, String pluginName) {
        products.remove(section + "\n" + pluginName);
    }

    public void dispose() {
        // Nothing is held outside memory
    }

    // Keeps the notifications of registered products
    private List<INotification> read(String serverUrl) throws UpdateServiceException {
        List<INotification> notifications = new ArrayList<INotification>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(serverUrl).openStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length == 4 && products.containsValue(fields[1]))
                    notifications.add(new Notification(fields));
            }
        }
        catch (IOException e) {
            throw new UpdateServiceException(e.toString());
        }
        lastReads.put(serverUrl, System.currentTimeMillis());
        return notifications;
    }

    private static class Notification implements INotification {

        private final String[] fields;
        private final CopyOnWriteArrayList<IUpdateEvents> listeners = new CopyOnWriteArrayList<IUpdateEvents>();
        private String[][] authenticationParameters;
        private volatile boolean cancelled;

        public Notification(String[] fields) {
            this.fields = fields;
        }

        public void addUpdateListener(IUpdateEvents updateEvents) {
            listeners.addIfAbsent(updateEvents);
        }

        public long authenticate(String[][] authenticationParameters, StringBuffer message) {
            this.authenticationParameters = authenticationParameters;
            for (String[] parameter : authenticationParameters) {
                if (parameter.length < 2 || parameter[1] == null || parameter[1].isEmpty())
                    return 1;
            }
            return 0;
        }

        public void cancelDownload() {
            cancelled = true;
        }

        // Copies the download URL into the folder, block by block
        public boolean download(String folder, boolean arg1) {
            cancelled = false;
            for (IUpdateEvents listener : listeners)
                listener.OnDownloadBegin();
            try {
                URLConnection connection = new URL(getProperty(NotificationProperty.DOWNLOAD_URL)).openConnection();
                File file = new File(folder, new File(connection.getURL().getPath()).getName());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int size = connection.getContentLength();
                    byte[] block = new byte[4096];
                    int blocks = 0;
                    int length;
                    while (!cancelled && (length = in.readNBytes(block, 0, block.length)) > 0) {
                        out.write(block, 0, length);
                        blocks++;
                        for (IUpdateEvents listener : listeners)
                            listener.OnDownloadProgress((size + block.length - 1) / block.length, blocks, size);
                    }
                }
                if (cancelled)
                    throw new IOException("Download cancelled");
            }
            catch (IOException e) {
                for (IUpdateEvents listener : listeners)
                    listener.OnDownloadError(e.toString());
                return false;
            }
            for (IUpdateEvents listener : listeners)
                listener.OnDownloadComplete();
            return true;
        }

        public boolean downloadAndExecute(boolean executeWithCLP) {
            if (!download(System.getProperty("java.io.tmpdir"), false))
                return false;
            execute();
            return true;
        }

        public void execute() {
            // Nothing is installed here
            for (IUpdateEvents listener : listeners)
                listener.OnInstallStart();
            for (IUpdateEvents listener : listeners)
                listener.OnInstallEnd(-1);
        }

        public int fileSynchronization(String productInstallDir, boolean fileSyncForAllFeatures) {
            String[] files = new File(productInstallDir).list();
            return files != null ? files.length : 0;
        }

        public String[][] getAuthenticationParameters() {
            return authenticationParameters;
        }

        public String getProperty(NotificationProperty propertyID) {
            return fields[propertyID.intValue()];
        }

        public boolean isMessage() {
            return "message".equals(fields[0]);
        }

        public boolean isNextUse() {
            return "nextuse".equals(fields[0]);
        }

        public boolean isUpdate() {
            return "update".equals(fields[0]);
        }

        public void removeUpdateListener(IUpdateEvents updateEvents) {
            listeners.remove(updateEvents);
        }

        public void setProperty(NotificationProperty propertyID, String value) {
            fields[propertyID.intValue()] = value;
        }
    }
}
