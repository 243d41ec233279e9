/*
 * Gson-mapped state of one PGM output from get-pgm-status: on and enabled flags, name, icon, ids
 * and error text. It reads the same keys as SwitchStatus.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class PgmStatus {
    @SerializedName("success")
    private boolean success;
    @SerializedName("on")
    private boolean on;
    @SerializedName("name")
    private String name;
    /**
     * Integer, so a reply without pgm_id leaves null here rather than 0, and unboxing it would
     * throw.
     */
    @SerializedName("pgm_id")
    private Integer pgmId;
    @SerializedName("system_id")
    private Integer systemId;
    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("icon")
    private String icon;
    @SerializedName("error")
    private String error;

    public String getError() {
        return this.error;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public Integer getPgmId() {
        return this.pgmId;
    }

    public Integer getSystemId() {
        return this.systemId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isOn() {
        return this.on;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
