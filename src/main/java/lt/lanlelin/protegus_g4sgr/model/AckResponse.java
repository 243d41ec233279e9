/*
 * Gson-mapped reply to a token update; success reads false when the key is absent.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class AckResponse {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return this.success;
    }
}
