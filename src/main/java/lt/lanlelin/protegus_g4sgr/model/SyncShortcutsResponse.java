/*
 * Gson-mapped reply to syncShortcuts: success plus the deletable entries as a string array, which
 * is null rather than empty when the key is absent.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class SyncShortcutsResponse {
    @SerializedName("deletable")
    private String[] deletable;
    @SerializedName("success")
    private boolean success;

    public String[] getDeletable() {
        return this.deletable;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
