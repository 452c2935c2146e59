package in.priravex.app.retrofit.model;

import java.util.ArrayList;

/**
 * Reply of the places nearby search; only its list of places is read.
 */
public class GooglePlacesResponse {

    private ArrayList<GooglePlace> results;

    /**
     * Null when the reply has no "results" array.
     */
    public ArrayList<GooglePlace> getResults() {
        return results;
    }
}
