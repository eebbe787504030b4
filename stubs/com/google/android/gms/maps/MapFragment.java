/* Stand-in for Google Maps' MapFragment: a blank view holding one GoogleMap stand-in. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike Google Maps, the view is blank and getMap builds one map lazily.
 */
public class MapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public final GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap(getActivity());
        }
        return mMap;
    }
}
