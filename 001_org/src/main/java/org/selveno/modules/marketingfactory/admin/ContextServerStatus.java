package org.selveno.modules.marketingfactory.admin;

/**
 * The outcome of the last check of a context server: online, offline (no answer), or error (an HTTP error answer).
 */
public class ContextServerStatus {

    public static final String ONLINE = "online";
    public static final String OFFLINE = "offline";
    public static final String ERROR = "error";

    private final String currentStatus;
    private final long errorTimestamp;
    private final int errorHttpStatus;
    private final String errorMessage;
    private final Throwable errorThrowable;

    /**
     * The server answered the check.
     */
    public ContextServerStatus() {
        this(ONLINE, 0, 0, null, null);
    }

    /**
     * The check failed: an HTTP error answer when the error is a {@link ContextServerHttpException}, else no answer.
     */
    public ContextServerStatus(Throwable error) {
        this(error instanceof ContextServerHttpException ? ERROR : OFFLINE, System.currentTimeMillis(),
                error instanceof ContextServerHttpException ? ((ContextServerHttpException) error).getStatusCode() : 0,
                error.getMessage(), error);
    }

    private ContextServerStatus(String currentStatus, long errorTimestamp, int errorHttpStatus, String errorMessage, Throwable errorThrowable) {
        this.currentStatus = currentStatus;
        this.errorTimestamp = errorTimestamp;
        this.errorHttpStatus = errorHttpStatus;
        this.errorMessage = errorMessage;
        this.errorThrowable = errorThrowable;
    }

    public boolean isContextServerOnline() {
        return ONLINE.equals(currentStatus);
    }

    public boolean isContextServerOnErrorOrOffline() {
        return !isContextServerOnline();
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public long getErrorTimestamp() {
        return errorTimestamp;
    }

    public int getErrorHttpStatus() {
        return errorHttpStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getErrorThrowable() {
        return errorThrowable;
    }
}
