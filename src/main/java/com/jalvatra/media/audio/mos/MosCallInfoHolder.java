/*
 * Holds a call's MOS score and SRTP status, parsed from multi-line call info text. It maps the
 * score to a static list of half-open ranges, each carrying an indicator icon. handleCallInfo
 * feeds setQuality, which also sets validity. The matching range then drives the low-quality
 * check, the quality icon and the comparison of two holders.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

public class MosCallInfoHolder implements ICallInfoHolder {
    /**
     * Null until setQuality runs; while null, isQualityLow is false and no range or icon is found.
     */
    private Quality mQuality;
    private boolean mSrtpActive;
    private boolean mValid;
    private static final List<QualityRange> sRanges = new ArrayList<QualityRange>();
    
    static {
        initRanges();
    }

    private static void initRanges() {
        // Ranges are [min, max): 0 up to 3.1 uses the poor icon and 3.1 up to 4.5 the very good
        // icon. A score below 0, or 4.5 or above, matches neither and gets no icon.
        sRanges.add(new QualityRange(0,   3.1f, R.drawable.ic_call_quality_mos_poor));
        sRanges.add(new QualityRange(3.1f, 4.5f, R.drawable.ic_call_quality_mos_very_good));
    }
    
    static class Quality {
        private float mVal;
        
        public Quality(float val) {
            mVal = val;
        }
        
        public boolean isInRange(QualityRange value) {
            return value.isIn(this);
        }
        
        public float getValue() {
            return mVal;
        }
    }
    
    static class QualityRange {
        private float mMin;
        private float mMax;
        private int mIcon;
        
        public QualityRange(float min, float max, int ic) {
            mMin = min;
            mMax = max;
            mIcon = ic;
        }
        
        public boolean isIn(Quality quality) {
            float val = quality.getValue();
            return ((val >= mMin) && (val < mMax));
        }
    }

    @Override
    public boolean isQualityLow() {
        if (null == mQuality) {
            return false;
        }
        // Checks only the first range, so low means 0 <= score < 3.1; for example 2.8 is low and
        // 3.1 is not.
        for (int i = 0; i <= 0; i++) {
            QualityRange item = sRanges.get(i);
            if (mQuality.isInRange(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Drawable getCallQualityIndicatorImage(Context context) {
        QualityRange range = getRange();
        return (null != range) ? context.getResources().getDrawable(range.mIcon) : null;
    }

    @Override
    public Drawable getCallSrtpIndicatorImage(Context context) {
        if (isSrtpActive()) {
            return context.getResources().getDrawable(R.drawable.call_encrypted);
        }
        return context.getResources().getDrawable(R.drawable.call_unencrypted);
    }

    private QualityRange getRange() {
        if (null != mQuality) {
            for (QualityRange item : sRanges) {
                if (mQuality.isInRange(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void setInvalidQuality() {
        mValid = false;
        return;
    }

    @Override
    public boolean isQualityValid() {
        return mValid;
    }

    @Override
    public boolean containsSameQuality(ICallInfoHolder holder) {
        if (holder instanceof MosCallInfoHolder) {
            MosCallInfoHolder mosHolder = (MosCallInfoHolder) holder;
            boolean isSameValid = (mosHolder.isQualityValid() == isQualityValid());
            QualityRange range = getRange();
            // QualityRange does not override equals, so this compares object identity, which
            // matches because holders share the static range objects. If this holder has no range,
            // the result is false even when the other holder has none.
            boolean isRangeSame = (null == range) ? false : range.equals(mosHolder.getRange());
            return (isSameValid && isRangeSame);
        } else {
            return false;
        }
    }

    public void setQuality(float value) {
        mQuality = new Quality(value);
        // A score within 0.001 of zero marks the quality invalid; for example 0.0005 is invalid
        // and 0.5 is valid.
        mValid = !isEqual(value, 0f);
    }

    private boolean isEqual(float value, float reference) {
        final float epsilon = 0.001f;
        return (Math.abs(value - reference) < epsilon);
    }

    public void handleCallInfo(String info) {
        // A run of CR and LF characters counts as a single separator.
        String lines[] = info.split("[\r\n]+");
        for (String line : lines) {
            if (line.contains("MOS")) {
                int index = line.indexOf("=");
                // Everything after the first '=' is parsed, so "MOS=3.7" sets 3.7. If that
                // remainder is not numeric, Float.parseFloat throws and the exception passes out
                // of handleCallInfo.
                String valueString = line.substring(index + 1);
                float mosValue = Float.parseFloat(valueString);
                setQuality(mosValue);
            }
            if (line.contains("SRTP")) {
                // A later SRTP line overrides an earlier one; the status is active only if the
                // line contains "Active".
                mSrtpActive = line.contains("Active");
            }
        }
    }

    @Override
    public boolean isSrtpActive() {
        return mSrtpActive;
    }

    @Override
    public Drawable getCallQualityDescriptionBackground(Context context) {
        // Not implemented
        return null;
    }

    @Override
    public String getCallQualityDescriptionString(Context context) {
        // Not implemented
        return null;
    }
}
