/*
 * Holds a firebase token, a uuid and a version name as the JSON body that ApiService.sendToken
 * posts; the constructor sets all three, and setters can change each before the call is made.
 */
package ir.valnelor.basina.api;

public class TokenRequest {
    private String firebaseToken;
    private String uuid;
    private String versionName;

    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public TokenRequest(String firebaseToken, String uuid, String versionName) {
        this.firebaseToken = firebaseToken;
        this.uuid = uuid;
        this.versionName = versionName;
    }

    /**
     * getToken and setToken are the accessors for the firebaseToken field.
     */
    public String getToken() {
        return firebaseToken;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setToken(String token) {
        this.firebaseToken = token;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
