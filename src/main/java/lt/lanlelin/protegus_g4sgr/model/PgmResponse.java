/*
 * Gson-mapped reply to updatePgmStatus: success, the PGM as an untyped JSON tree, and errors as an
 * array of string arrays, null when the key is missing.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class PgmResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("pgm")
    private Object pgm;
    @SerializedName("errors")
    private String[][] errors;

    public String[][] getErrors() {
        return this.errors;
    }

    public Object getPgm() {
        return this.pgm;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
