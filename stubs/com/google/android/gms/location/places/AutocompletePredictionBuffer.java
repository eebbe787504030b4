/* Stand-in for Google Play services' AutocompletePredictionBuffer: the predictions a query found. Each prediction
   reads the buffer's data, which release() lets go of, as Play services does. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {
    private final Status mStatus;
    private List<String> mTexts;

    AutocompletePredictionBuffer(Status status, List<String> texts) {
        mStatus = status;
        mTexts = texts;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (int i = 0; i < mTexts.size(); i++) {
            final int index = i;
            predictions.add(new Prediction(null) {
                @Override
                public String getPlaceId() {
                    if (mTexts == null) {
                        throw new IllegalStateException("the prediction buffer has been released");
                    }
                    return mTexts.get(index);
                }
            });
        }
        return predictions.iterator();
    }

    public void release() {
        mTexts = null;
    }

    // A place's id is its address, which is also its text
    private static class Prediction implements AutocompletePrediction {
        private final String mText;

        Prediction(String text) {
            mText = text;
        }

        @Override
        public String getPlaceId() {
            return mText;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            // Ignores matchStyle and returns the place id, while Play services' prediction returns
            // the place's main text with the style applied where it matched the query.
            return getPlaceId();
        }

        @Override
        public AutocompletePrediction freeze() {
            return new Prediction(getPlaceId());
        }
    }
}
