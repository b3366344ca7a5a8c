/*
 * Robolectric shadow that replaces Geocoder in tests: responder builds one address from the given
 * street, city and coordinates and stores it as the whole answer. Both the reverse lookup and the
 * name lookup return that same shared list, whatever arguments they get.
 */
package net.telvovel.jimi;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stands in for the phone's geocoding service: every lookup, by name or by position, answers the addresses the test gives. */
@Implements(Geocoder.class)
public class GeocoderTeste {
    static List<Address> enderecos = new ArrayList<>();

    static void responder(String rua, String cidade, double lat, double lng) {
        Address a = new Address(new Locale("pt", "BR"));
        a.setAddressLine(0, rua);
        a.setAddressLine(1, cidade);
        a.setLocality(cidade);
        a.setCountryName("Brasil");
        a.setLatitude(lat);
        a.setLongitude(lng);
        // Replaces the list instead of adding to it, so each call leaves exactly one address as
        // the answer.
        enderecos = new ArrayList<>(List.of(a));
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return enderecos;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return enderecos;
    }
}
