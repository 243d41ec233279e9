/*
 * Gson-mapped reply to the area-list request, carrying the areas payload as one string plus
 * success and login flags; missing flags read as false.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class AreaListResponse {
    @SerializedName("areas")
    private String areas;
    @SerializedName("success")
    private boolean success;
    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;

    public String getAreas() {
        return this.areas;
    }

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
