// Stand-in for the update-service agent's API
package isus;

public enum NotificationProperty {
    TYPE, PRODUCT, TITLE, DOWNLOAD_URL;

    public int intValue() {
        return ordinal();
    }
}
