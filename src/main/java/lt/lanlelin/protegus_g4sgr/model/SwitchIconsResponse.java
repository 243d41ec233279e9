/*
 * Gson-mapped reply to getSwitchIcons: the icons as one string and the numbers as an int array; it
 * has no success flag.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class SwitchIconsResponse {
    @SerializedName("icons")
    private String icons;

    @SerializedName("numbers")
    private int[] numbers;

    public String getIcons() {
        return this.icons;
    }

    public int[] getNumbers() {
        return this.numbers;
    }
}
