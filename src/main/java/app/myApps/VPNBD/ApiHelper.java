/*
 * Builds a new Retrofit instance on the supplied OkHttpClient each time an API proxy is requested,
 * using the current base URL and ToStringConverterFactory. setBaseUrl only affects proxies created
 * afterwards; proxies already returned keep the URL they were built with.
 */
package app.myApps.VPNBD;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiHelper {

    private static final String TAG = ApiHelper.class.getSimpleName();
    private OkHttpClient okHttpClient;
    public static final String MEDIA_TYPE_IMAGE = "image/*";
    private String baseUrl = "http://google.com/";

    public ApiHelper(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    private Retrofit getRetrofit(String baseUrl) {
        String baseUrlSet = TextUtils.isEmpty(baseUrl) ? this.baseUrl : baseUrl;
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrlSet)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
    }

    /**
     * Reads the baseUrl field at call time, so each proxy uses whatever value was set when it was
     * created.
     */
    private <T> T getApi(Class<T> clz) {
        return getRetrofit(baseUrl).create(clz);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ServerApi getServerApi() {
        return getApi(ServerApi.class);
    }
}
