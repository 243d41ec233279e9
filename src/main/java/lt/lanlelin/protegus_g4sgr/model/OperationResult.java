/*
 * Immutable pair of a success flag and a message, built directly through the constructor rather
 * than by Gson; its argument order is success first, then message.
 */
package lt.lanlelin.protegus_g4sgr.model;

public class OperationResult {
    private final String message;
    private final boolean success;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
