package download;

/**
 * The outcome of a background step shown to the user afterwards: an error or a plain message.
 */
public class ResultState {
    public final boolean error;
    public final String message;

    /**
     * Both fields are final: an outcome never changes after construction.
     */
    public ResultState(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
