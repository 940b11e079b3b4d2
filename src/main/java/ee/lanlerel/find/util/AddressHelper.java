/*
 * Turns coordinates into a readable address, and a free-text query into up to ten address
 * suggestions with coordinates. Both lookups try the platform Geocoder first. They fall back to
 * the WebService singleton only when the Geocoder throws an IOException, so an empty Geocoder
 * result skips the fallback. formatAddress renders each Geocoder Address as one line of text.
 */
package ee.lanlerel.find.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import ee.lanlerel.find.exception.WebServiceException;
import ee.lanlerel.find.service.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddressHelper {

    public static String getAddress(Context context, double lat, double lng) throws WebServiceException {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        try {
            // Asks for a single match; when none comes back, control falls through to the
            // coordinate text below without trying the web service.
            addresses = geocoder.getFromLocation(lat, lng, 1);
            Address address = null;
            if (addresses.size() > 0) {
                address = addresses.get(0);
            }
            if (address != null) {
                return formatAddress(address);
            }
        } catch (IOException e) {
            String address = WebService.getInstance().getAddress(lat, lng);
            if (address != null) {
                return address;
            }
        }
        // Last resort when no address text was found: 59.437 and 24.7536 give "N 59.437000 E
        // 24.753600", six decimals with the default locale's separator.
        return String.format("N %1$f E %2$f", lat, lng);
    }

    public static List<Pair<String, LatLng>> getAddressSuggestions(Context context, String addressQuery) throws WebServiceException {
        Geocoder geocoder = new Geocoder(context);
        List<Pair<String, LatLng>> addressesAndCoordinates;
        try {
            List<Address> addresses = geocoder.getFromLocationName(addressQuery, 10);
            addressesAndCoordinates = new ArrayList<>(addresses.size());
            for (Address address : addresses) {
                addressesAndCoordinates.add(new Pair<>(formatAddress(address), new LatLng(address.getLatitude(), address.getLongitude())));
            }
        } catch (IOException e) {
            // The web service list is returned as it arrives, without passing through
            // formatAddress.
            addressesAndCoordinates = WebService.getInstance().getAddressSuggestions(addressQuery);
        }
        return addressesAndCoordinates;
    }

    /**
     * Joins the address lines with ", " and ends with the country name, which is not repeated
     * when the last line already ends with it.
     */
    public static String formatAddress(Address address) {
        StringBuilder addressStr = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressStr.append(address.getAddressLine(i)).append(", ");
        }
        // Example: lines "A" and "B, C" with country "C" build "A, B, C, ". That ends with "C, ",
        // so the trailing separator is cut, giving "A, B, C". With country "D" the result is "A,
        // B, D".
        if (addressStr.toString().endsWith(address.getCountryName() + ", ")) {
            addressStr.setLength(addressStr.length() - 2);
        } else {
            addressStr.append(address.getCountryName());
        }
        return addressStr.toString();
    }
}
