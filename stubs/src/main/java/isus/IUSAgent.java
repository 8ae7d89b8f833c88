// Stand-in for the update-service agent's API
package isus;

public interface IUSAgent {

    String getDatabaseDir();

    long getIntervalElapse(String serverUrl);

    INotificationCollection getNotificationCollection(String flags) throws UpdateServiceException;

    String getNotificationServerURL(String section);

    String getUserID();

    String getValue(String section, String key);

    boolean hasIntervalElapsed(String serverUrl);

    boolean isConnectedToNotificationServer(String serverUrl);

    void register(String section, String instance, String productName, String version, String pluginName);

    void setActiveInstance(String section, String instance);

    void setCentralHome(String centralHome);

    void setIntervalElapse(String serverUrl, long interval);

    void setNotificationServerURL(String section, String serverUrl);

    void setProductBaseDir(String productBaseDir);

    int setUserID(String userID);

    void setValue(String section, String key, String value);

    boolean showNotifications(String serverUrl, int showOptionsFlag) throws UpdateServiceException;

    void unRegister(String section, String pluginName);

    void dispose();
}
