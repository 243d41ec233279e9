/*
 * Gson-mapped result of setAreaStatus: success, an error message, and failed_zones kept as a
 * single string rather than a list.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class ArmResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;
    @SerializedName("failed_zones")
    private String failedZones;

    public String getError() {
        return this.error;
    }

    public String getFailedZones() {
        return this.failedZones;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
