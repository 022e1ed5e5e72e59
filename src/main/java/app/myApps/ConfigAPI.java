/*
 * Holds the panel's endpoints, path pieces, token and key as public instance fields. It also
 * builds a fallback server list by encrypting fixed JSON with McryptData under SECRET_KEY.
 */
package app.myApps;

/**
 * The provider's web API (its panel): four endpoints, tried in turn, and the paths under them.
 */
public class ConfigAPI {

    public String[] serverEndpoints = {"http://localhost:18081/", "http://localhost:18082/",
            "http://localhost:18083/", "http://localhost:18084/"};
    public String API_VERSION = "v1";
    public String serverList = "servers";
    public String userValidity = "validity/";
    public String duration = "duration/";
    public String API_KEY = "reseller-api-token";
    public String SECRET_KEY = "0123456789abcdef";
    public String resellerID = "1";

    /**
     * The built-in server list, encrypted as the panel's is.
     */
    public String getDefaultServer() {
        // Produces the same hex form the panel sends, so decrypting it with SECRET_KEY gives the
        // JSON back; the result is null if encryption throws.
        return new McryptData(SECRET_KEY).encrypt(
                "{\"data\":[{\"id\":0,\"ip\":\"localhost:18443\",\"label\":\"Default\",\"country\":\"BD\"}]}");
    }
}
