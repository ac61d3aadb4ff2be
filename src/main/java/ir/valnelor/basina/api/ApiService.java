package ir.valnelor.basina.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * Every token post carries these fixed headers; Call<Void> discards any response body.
     */
    @Headers({"Content-Type: application/json"
            , "X-Source: twa"
            , "X-Service-Name: basina"})
    @POST("api/twa")
    Call<Void> sendToken(@Body TokenRequest tokenRequest);

    /**
     * Asks whether this version may run; the answer's data says its status and the next version.
     */
    @GET("api/check-update")
    Call<AppUpdateResponse> checkUpdate(@Query("version") String version);
}
