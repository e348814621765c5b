package jp.briletec.itembeacon;

/**
 * ItemBeacon has no server-side or common mod behavior.
 */
public class ItemBeacon {
    /**
     * Left empty because all item beacon behavior runs on the client.
     */
    public void onInitialize() {
        // No server-side behavior.
    }
}
