/*
 * Gson-mapped connection settings: a port, a token, system ids as an int array, and clientOptions
 * left as an untyped JSON tree.
 */
package lt.lanlelin.protegus_g4sgr.model;

import com.google.gson.annotations.SerializedName;

public class ConnectionConfig {
    @SerializedName("port")
    private int port;
    @SerializedName("systemId")
    private int[] systemId;
    @SerializedName("token")
    private String token;

    /**
     * Declared as Object, so Gson yields a map for a JSON object, a list for an array, and Double
     * for any number.
     */
    @SerializedName("clientOptions")
    private Object clientOptions;

    public Object getClientOptions() {
        return this.clientOptions;
    }

    public int getPort() {
        return this.port;
    }

    public int[] getSystemId() {
        return this.systemId;
    }

    public String getToken() {
        return this.token;
    }
}
