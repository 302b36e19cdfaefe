package events;

/**
 * A preset file's download state, posted by the preset downloader: 3 finished, 4 failed,
 * 5 cancelled.
 */
public class PresetDownloadEvent extends DownloadEvent {
    private final String presetName;

    public PresetDownloadEvent(String presetName, int type, int errorCode, String message) {
        super(type, 0, errorCode, message);
        this.presetName = presetName;
    }

    public String getPresetName() {
        return presetName;
    }
}
