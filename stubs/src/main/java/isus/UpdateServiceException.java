// Stand-in for the update-service agent's API
package isus;

public class UpdateServiceException extends Exception {

    public UpdateServiceException(String message) {
        super(message);
    }
}
