/*
 * Robolectric shadow for Geocoder that resolves names and coordinates against five fixed places in
 * Karnataka. isPresent reports the service as available. getFromLocation returns the table place
 * nearest to a point, or nothing when none is within 0.1 degrees. getFromLocationName matches the
 * query and each place's "name, locality" line in both directions, up to maxResults. Both lookups
 * build their results through address().
 */
package me.renvozo;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoding service: a few known places, looked up by name or by the nearest to a point. */
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * Each row is name, locality, latitude, longitude; the numbers are autoboxed to Double. Name
     * lookups return places in this order.
     */
    private static final Object[][] PLACES = {
            {"MG Road", "Bengaluru", 12.9756, 77.6066},
            {"Indiranagar", "Bengaluru", 12.9784, 77.6408},
            {"Richmond Town", "Bengaluru", 12.9650, 77.6000},
            {"Hebbal", "Bengaluru", 13.0358, 77.5970},
            {"Chamundi Hill", "Mysuru", 12.2724, 76.6702}};

    /**
     * Fills the address line as "name, locality", e.g. "Hebbal, Bengaluru", with a fixed state and
     * country.
     */
    static Address address(Object[] place) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place[0] + ", " + place[1]);
        address.setLocality((String) place[1]);
        address.setAdminArea("Karnataka");
        address.setCountryName("India");
        address.setLatitude((Double) place[2]);
        address.setLongitude((Double) place[3]);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Object[] nearest = null;
        for (Object[] place : PLACES) {
            // The strict < keeps the earlier row when two places are equally near.
            if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = place;
            }
        }
        // At 12.9756, 77.6066 the distance to MG Road is 0, so MG Road is returned. A point 0.1 or
        // more away from every place gets an empty list.
        if (distance(nearest, latitude, longitude) < 0.1) {
            found.add(address(nearest));
        }
        return found;
    }

    private static double distance(Object[] place, double latitude, double longitude) {
        // Straight-line distance in degrees of latitude and longitude, not in metres.
        return Math.hypot((Double) place[2] - latitude, (Double) place[3] - longitude);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            String name = (place[0] + ", " + place[1]).toLowerCase(Locale.ROOT);
            // Matches both ways, all lowercased: "Hebbal" is inside "hebbal, bengaluru", and "MG
            // Road, Bengaluru, India" contains the name "mg road". Only the query in the first
            // check is trimmed.
            if (found.size() < maxResults && (name.contains(locationName.toLowerCase(Locale.ROOT).trim())
                    || locationName.toLowerCase(Locale.ROOT).contains(((String) place[0]).toLowerCase(Locale.ROOT)))) {
                found.add(address(place));
            }
        }
        return found;
    }
}
