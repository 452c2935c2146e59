/*
 * Plain holder for a picked place: its address text, latitude and longitude.
 */
package in.priravex.app.message;

public class Location {

    public String address;
    public double lat, lon;

}
