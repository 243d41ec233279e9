/*
 * Gson-mapped success flag and error text, returned by reactArea; success is false when the key is
 * missing.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class BasicResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;

    public String getError() {
        return this.error;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
