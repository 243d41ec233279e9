/*
 * Gson-mapped reply to get-switch-pgm-list, carrying switches as one string plus success and
 * isLoggedIn flags, both false when absent.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class SwitchListResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("switches")
    private String switches;
    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }

    public String getSwitches() {
        return this.switches;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
