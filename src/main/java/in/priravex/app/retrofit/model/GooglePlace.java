package in.priravex.app.retrofit.model;

/**
 * One place of the nearby search: name, vicinity (short address), icon URL and position. The
 * coordinates are kept as the text of the JSON numbers.
 */
public class GooglePlace {

    private String name;
    private String vicinity;
    private String icon;
    private Geometry geometry;

    public String getName() {
        return name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public String getIcon() {
        return icon;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public static class Geometry {
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        private String lat;
        private String lng;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }
}
