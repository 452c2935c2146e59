package in.priravex.app.retrofit;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/*
 * Builds the retrofit service for one base URL; replies are read as JSON with Gson
 */
public class RestClient {

    private ApiService apiService;

    /**
     * The endpoint is the base URL that ApiService paths are appended to.
     */
    public RestClient(String endpoint) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        apiService = restAdapter.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
