/*
 * Lets the user pick a location to attach to a message and returns it to the calling activity as a
 * result. onCreate connects a GoogleApiClient for fused location. When it connects, onConnected
 * reads the last known location, centres the map on it and fetches nearby places over Retrofit
 * into a list. Either the attach button (current location) or a tapped place builds an Intent with
 * a static-map URL, latitude, longitude and address, sets RESULT_OK and finishes. Connection
 * failure, suspension or a failed places request finish without setting a result.
 */
package in.priravex.app.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.priravex.app.R;
import in.priravex.app.broadcast.adapters.GooglePlaceAdapter;
import in.priravex.app.retrofit.ApiService;
import in.priravex.app.retrofit.RestClient;
import in.priravex.app.retrofit.model.GooglePlace;
import in.priravex.app.retrofit.model.GooglePlacesResponse;
import in.priravex.app.utils.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AttachLocationActivity extends BaseActionBarActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "AttachLocationActivity";
    // google map
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap map;
    private MapFragment mapFragment;
    /**
     * Set only in onConnected; both the attach button and the map marker read this value.
     */
    private android.location.Location mLastLocation;
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String CONTENT_URL = "content_url";
    // places feed
    private GooglePlaceAdapter placesAdapter;
    private ListView lvPlaces;
    private Context context;
    // button attach location
    private Button btnAttachLocation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_location);
        context = this;
        lvPlaces = (ListView) findViewById(R.id.lvPlaces);
        btnAttachLocation = (Button) findViewById(R.id.btnAttachLocation);
        btnAttachLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the static-map URL from the location saved by onConnected. For lat 12.5
                // and lon 77.25 it appends
                // "?center=12.5,77.25&zoom=15&sensor=false&markers=label:S%7C12.5,77.25", where
                // %7C is an encoded "|".
                String urlString = getString(R.string.static_map_url) + "?center="
                        + mLastLocation.getLatitude() + ","
                        + mLastLocation.getLongitude()
                        + "&zoom=15&sensor=false&markers=label:S%7C"
                        + mLastLocation.getLatitude() + ","
                        + mLastLocation.getLongitude();
                Intent intent = new Intent();
                intent.putExtra(CONTENT_URL, urlString);
                intent.putExtra(LATITUDE, mLastLocation.getLatitude());
                intent.putExtra(LONGITUDE, mLastLocation.getLongitude());
                // The current location has no resolved address, so an empty string is sent; a
                // tapped place sends its name and vicinity instead.
                intent.putExtra(ADDRESS, "");
                // Sets the result before finish() so that the caller's onActivityResult receives
                // these extras.
                setResult(RESULT_OK, intent);
                finish();

            }
        });
        // initalize google map
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // Takes the map synchronously here because onMapReady is empty; all map calls happen
        // later, in onConnected.
        map = mapFragment.getMap();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        // Connection is asynchronous: the outcome arrives in onConnected, onConnectionFailed or
        // onConnectionSuspended.
        mGoogleApiClient.connect();

    }

    /**
     * Empty override of the base activity's layout hook, because all views are wired in onCreate.
     */
    @Override
    protected void onLayout() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null when the device has no recent fix, which is handled by
        // the else branch below.
        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        Log.d(TAG, "LOCATION " + mLastLocation);

        if (mLastLocation != null) {
            // Enables the attach button only once a location exists to attach.
            btnAttachLocation.setEnabled(true);
            // show user location on map
            LatLng currentLoction = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            map.setMyLocationEnabled(true);
            // The map view zooms to 13, while the returned static map uses zoom 15.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoction, 13));
            map.addMarker(new MarkerOptions()
                    .title("You are here")
                    .snippet("Current location.")
                    .position(currentLoction));

            // get nearby places
            String placesQueryString = getString(R.string.google_places_url);
            // The REST client is built per request against the Places base URL taken from
            // resources.
            RestClient restClient = new RestClient(placesQueryString);
            ApiService apiService = restClient.getApiService();
            // Query parameters for the nearby-places request: the API key, "lat,lng" of the
            // current fix, and a search radius of 1000 metres.
            Map<String, String> option = new HashMap<>();
            option.put("key", getString(R.string.google_places_api_key));
            option.put("location", mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            option.put("radius", "1000");
            option.put("sensor", "true");
            apiService.getGooglePlaces(option, new Callback<GooglePlacesResponse>() {
                @Override
                public void success(final GooglePlacesResponse googlePlacesResponse, Response response) {
                    Log.d(TAG, "getGooglePlaces : SUCCESS");
                    // The list is final so the click listener can index into the same list the
                    // adapter displays.
                    final ArrayList<GooglePlace> places = googlePlacesResponse.getResults();
                    placesAdapter = new GooglePlaceAdapter(context, places);
                    lvPlaces.setAdapter(placesAdapter);
                    lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            GooglePlace place = places.get(position);
                            String urlString = getString(R.string.static_map_url) + "?center="
                                    + place.getGeometry().getLocation().getLat() + ","
                                    + place.getGeometry().getLocation().getLng()
                                    + "&zoom=15&sensor=false&markers=label:S%7C"
                                    + place.getGeometry().getLocation().getLat() + ","
                                    + place.getGeometry().getLocation().getLng();
                            Log.d(TAG, "SELECTED PLACE : " + place.getVicinity());
                            Intent intent = new Intent();
                            intent.putExtra(CONTENT_URL, urlString);
                            // The place coordinates arrive as strings and are parsed here; a
                            // non-numeric value would throw NumberFormatException.
                            double lat = Double.parseDouble(place.getGeometry().getLocation().getLat());
                            double lon = Double.parseDouble(place.getGeometry().getLocation().getLng());
                            intent.putExtra(LATITUDE, lat);
                            intent.putExtra(LONGITUDE, lon);
                            // Address is the place name and its vicinity joined by a newline, e.g.
                            // "Cafe\nMain Road".
                            intent.putExtra(ADDRESS, place.getName() + "\n" + place.getVicinity());

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(TAG, "getGooglePlaces : FAILURE " + error.getCause());
                    // A failed places lookup closes the screen without a result, so the caller
                    // sees a cancel.
                    finish();
                }
            });
        } else {
            // With no location the activity stays open with no places loaded, and the user is
            // asked to enable location.
            alert("Please turn on your location services");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without location services there is nothing to pick, so the activity closes with no
        // result.
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {
        finish();
    }
}
