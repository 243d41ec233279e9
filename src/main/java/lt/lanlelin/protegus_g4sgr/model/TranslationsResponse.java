/*
 * Gson-mapped reply to getTranslations: a success flag and the translations kept as one string,
 * null when the key is missing.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class TranslationsResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("translations")
    private String translations;

    public String getTranslations() {
        return this.translations;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
