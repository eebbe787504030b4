/* Stand-in for Google Play services' place prediction. One read from a buffer is valid until the buffer is
   released; freeze() gives a copy that stays. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    AutocompletePrediction freeze();
}
