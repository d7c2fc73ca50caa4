/*
 * Puts the usual preference row above a SeekBar built in onCreateView. mValue holds the bar's
 * position: setDefaultValue seeds it, and onProgressChanged updates it once the change listener
 * accepts. A view built again therefore starts at the last accepted value. The change listener is
 * the only place where a value leaves this class.
 */
package net.evrolio.rgss;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference from 0 to 100 set with a SeekBar; it hands its change listener an Integer.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);

        return layout;
    }

    /** SettingsActivity hands the stored opacity over as the default value: the bar starts there. */
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // The cast needs an Integer; any other type throws ClassCastException.
        mValue = (Integer) defaultValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in onCreateView arrives with fromUser false, so building the view reports no
        // change. A rejected value leaves mValue unchanged.
        if (fromUser && callChangeListener(progress)) {
            mValue = progress;
        }
    }

    /**
     * The interface requires both touch callbacks, and each step is already handled in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
