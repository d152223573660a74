package unnamed;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The main manager: a local id and the last recorded metadata.
 */
public class MainManager extends Manager {
    private String id;
    private JSONObject metadata;

    public MainManager() {
    }

    /** Everything is local, so forceRefresh has nothing to refresh. */
    public Status getStatus(boolean forceRefresh) {
        return metadata != null ? Status.RECORDED : Status.EMPTY;
    }

    public String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    @Override
    public void reset() {
        id = null;
        metadata = null;
    }

    public void record(JSONObject metadata) {
        this.metadata = metadata;
    }
}
