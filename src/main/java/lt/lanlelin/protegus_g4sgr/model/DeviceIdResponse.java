/*
 * Gson-mapped reply to setDeviceId, holding only the success flag, which is false when absent.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class DeviceIdResponse {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return this.success;
    }
}
