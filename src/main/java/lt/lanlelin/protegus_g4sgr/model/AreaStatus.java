/*
 * Holds one area's state as Gson decodes it from get-area-status: name, status text, alarm flag,
 * ids, and the switches that decide which controls and PIN prompts apply. Gson fills the private
 * fields by reflection under the listed JSON keys. Absent booleans and ints therefore read false
 * and 0, and absent Strings and Integers read null.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class AreaStatus {
    @SerializedName("success")
    private boolean success;
    @SerializedName("alarmed")
    private boolean alarmed;
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    /**
     * Integer rather than int, so a missing id stays null; unboxing it into an int would throw
     * NullPointerException.
     */
    @SerializedName("area_id")
    private Integer areaId;
    @SerializedName("system_id")
    private Integer systemId;
    @SerializedName("use_password")
    private boolean usePassword;
    @SerializedName("no_stay_sleep_buttons")
    private boolean noStaySleepButtons;
    @SerializedName("can_react")
    private boolean canReact;
    /**
     * Read as a JSON number despite the is_ prefix of its key, and 0 when absent.
     */
    @SerializedName("is_bound_to_pgm")
    private int boundToPgm;
    @SerializedName("error")
    private String error;
    @SerializedName("ask_for_pin")
    private boolean askForPin;
    @SerializedName("pgm_enabled")
    private int pgmEnabled;

    public Integer getAreaId() {
        return this.areaId;
    }

    public String getError() {
        return this.error;
    }

    public String getName() {
        return this.name;
    }

    public String getStatus() {
        return this.status;
    }

    public Integer getSystemId() {
        return this.systemId;
    }

    public boolean isAlarmed() {
        return this.alarmed;
    }

    public int getBoundToPgm() {
        return this.boundToPgm;
    }

    public boolean isAskForPin() {
        return this.askForPin;
    }

    public boolean isNoStaySleepButtons() {
        return this.noStaySleepButtons;
    }

    public int getPgmEnabled() {
        return this.pgmEnabled;
    }

    public boolean isCanReact() {
        return this.canReact;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public boolean isUsePassword() {
        return this.usePassword;
    }
}
