/* Stand-in for Google Play services' AutocompleteFilter: no filter is applied. */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
