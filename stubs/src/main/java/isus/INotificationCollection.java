// Stand-in for the update-service agent's API
package isus;

public interface INotificationCollection {

    int getCount();

    INotification item(int index);
}
