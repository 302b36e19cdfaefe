package events;

/**
 * A pack download's state, posted on the EventBus by the download manager. The type (also read as
 * status, state, eventType or action) is 1 started, 2 progress, 3 finished, 4 failed; the value is
 * the progress in percent for type 2 and the error code for type 4.
 */
public class DownloadEvent {
    private final int type;
    private final int packId;
    private final int value;
    private final String message;

    public DownloadEvent(int type, int packId, int value, String message) {
        this.type = type;
        this.packId = packId;
        this.value = value;
        this.message = message;
    }

    public DownloadEvent(int type, int packId, int value) {
        this(type, packId, value, null);
    }

    /** A finished download of the pack. */
    public DownloadEvent(int packId) {
        this(3, packId, 0);
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return type;
    }

    public int getState() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getPackId() {
        return packId;
    }

    public int getValue() {
        return value;
    }

    public int getProgress() {
        return value;
    }

    public int getErrorCode() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorDetails() {
        return message;
    }
}
