// Stand-in for the Google Maps API: a support fragment whose view is a plain area and whose map
// is a GoogleMap stand-in, there from the start.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xcc, 0xe0, 0xc0));
        // Takes the touches, as a map that pans does.
        view.setClickable(true);
        return view;
    }
}
