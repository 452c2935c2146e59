package in.priravex.app.retrofit;

import in.priravex.app.retrofit.model.GooglePlacesResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

/*
 * This interface will be used to define different end points to fecth in retrofit library
 */
public interface ApiService {

    /**
     * Relative to the adapter's base URL; each map entry is sent as a query parameter.
     */
    @GET("/json")
    void getGooglePlaces(@QueryMap Map<String, String> parameters, Callback<GooglePlacesResponse> cb);

}
