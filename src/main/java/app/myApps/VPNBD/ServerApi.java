/*
 * Retrofit service interface for ApiHelper; it declares no endpoint methods.
 */
package app.myApps.VPNBD;

public interface ServerApi {

}
