// Stand-in for the update-service agent's API
package isus;

public interface INotification {

    void addUpdateListener(IUpdateEvents updateEvents);

    long authenticate(String[][] authenticationParameters, StringBuffer message);

    void cancelDownload();

    boolean download(String folder, boolean arg1);

    boolean downloadAndExecute(boolean executeWithCLP);

    void execute();

    int fileSynchronization(String productInstallDir, boolean fileSyncForAllFeatures);

    String[][] getAuthenticationParameters();

    String getProperty(NotificationProperty propertyID);

    boolean isMessage();

    boolean isNextUse();

    boolean isUpdate();

    void removeUpdateListener(IUpdateEvents updateEvents);

    void setProperty(NotificationProperty propertyID, String value);
}
