/*
 * Screen for the audio effects: an equalizer on/off switch, one slider per frequency band, a pager
 * of named presets with a final custom page, and bass boost and virtualizer knobs. User input is
 * forwarded to the activity only when it implements PlayerListener. The fragment registers a
 * Callback with that listener in onActivityCreated and rebinds the controls from getAudioFxInfo
 * whenever the callback fires. Choosing a preset page asks the player for that preset, then
 * rereads the info 250 ms later through EqualizerRefresher, which rebuilds the band sliders.
 * currentPreset and presetNames are shared by the page listener, the band listener and
 * bindAudioFx, where the page index equal to presetNames.length stands for the custom preset.
 */
package com.bravetro.xiialive.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.PlayerListener;
import com.bravetro.xiialive.callbacks.Callback;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;
import com.bravetro.xiialive.util2.FontCache;
import com.bravetro.xiialive.widget.KnobView;
import com.bravetro.xiialive.widget.SwitchView;
import com.bravetro.xiialive.widget.eq.EqualizerBand;
import com.bravetro.xiialive.widget.eq.EqualizerBands;
import com.bravetro.xiialive.widget.eq.YAxisLegend;

@SuppressLint("DefaultLocale")
public final class EqualizerFragment extends Fragment
{
    private SwitchView eqSwitch;
    private PlayerListener listener;
    private String[] presetNames;
    private EqualizerBands bands;
    private ViewPager presetPager;
    private PresetPagerAdapter presetAdapter;
    private KnobView bassBoostKnob;
    private KnobView virtualizerKnob;
    private YAxisLegend legend;
    private TextView messageView;
    private View content;
    /**
     * selectPreset stores the index before moving the pager, so the page change it causes matches
     * this value and is not sent back to the player as a new preset choice.
     */
    private int currentPreset;
    /**
     * This handler is bound to the looper of the thread that creates the fragment, and it is used
     * only to post and cancel the refresher.
     */
    private Handler handler = new Handler();

    private SwitchView.OnToggleListener switchListener = new SwitchView.OnToggleListener()
    {
        @Override
        public void onToggle(View v, boolean checked, boolean byUser)
        {
            // Only user toggles are forwarded; setChecked calls from bindAudioFx or the band
            // listener would otherwise echo state back to the player.
            if (byUser && listener != null)
            {
                listener.setEqEnabled(checked);
            }
        }
    };
    private View.OnClickListener presetClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int id = v.getId();
            if (R.id.btnPresetLeft == id)
            {
                // Each arrow moves the pager one page, and the resulting selection then goes
                // through pageListener like a swipe.
                presetPager.arrowScroll(View.FOCUS_LEFT);
            }
            else if (R.id.btnPresetRight == id)
            {
                presetPager.arrowScroll(View.FOCUS_RIGHT);
            }
        }
    };
    private EqualizerBands.BandsListener bandListener = new EqualizerBands.BandsListener()
    {
        @Override
        public void onTouchStarted()
        {
            // Touching any band turns the equalizer on and jumps to the extra custom page; with 5
            // preset names that is page 5, labelled CUSTOM. Without preset names, the touch
            // changes nothing here.
            if (presetNames != null)
            {
                if (listener != null)
                {
                    listener.setEqEnabled(true);
                    eqSwitch.setChecked(true);
                }
                selectPreset(presetNames.length);
            }
        }

        @Override
        public void onBandChanged(int index, short level)
        {
            if (listener != null)
            {
                listener.setBandLevel(index, level);
            }
        }
    };
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int index)
        {
            PlayerListener l = listener;
            if (currentPreset != index)
            {
                if (l != null)
                {
                    // The last page has no preset of its own, so it is sent as -1, while every
                    // other page index is passed through as the preset number.
                    if (index == presetNames.length)
                    {
                        // custom preset
                        l.usePreset(-1);
                    }
                    else
                    {
                        l.usePreset(index);
                    }
                    l.setEqEnabled(true);
                }
                // The refresh is scheduled even without a listener. currentPreset is not updated
                // here; the refresh's bindAudioFx calls selectPreset with the index the player
                // reports back.
                handler.postDelayed(refresher, 250L);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }
    };
    private KnobView.KnobListener knobListener = new KnobView.KnobListener()
    {
        @Override
        public void onKnobToggled(KnobView v, boolean enabled, boolean fromUser)
        {
            final int id = v.getId();
            // As with the switch, only knob changes made by the user reach the player; the view id
            // decides which effect the change targets.
            if (fromUser && listener != null)
            {
                if (R.id.knobBassBoost == id)
                {
                    listener.setBassBoostEnabled(enabled);
                }
                else if (R.id.knobVirtualizer == id)
                {
                    listener.setVirtualizerEnabled(enabled);
                }
            }
        }

        @Override
        public void onKnobChanged(KnobView v, int value, boolean byUser)
        {
            final int id = v.getId();
            if (byUser && listener != null)
            {
                if (R.id.knobBassBoost == id)
                {
                    listener.setBassBoostStrength(value);
                }
                else if (R.id.knobVirtualizer == id)
                {
                    listener.setVirtualizerStrength(value);
                }
            }
        }
    };
    private Callback eqStateListener = new Callback()
    {
        @Override
        public void onDone()
        {
            // Fired by the player side whenever its audio effect state changes, so every control
            // is rebound from fresh info.
            updateControls();
        }
    };
    private EqualizerRefresher refresher = new EqualizerRefresher();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof PlayerListener)
        {
            listener = (PlayerListener) activity;
        }

        // The adapter must exist before onCreateView, which hands it to the pager.
        presetAdapter = new PresetPagerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_equalizer, container, false);
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            } // consumes clicks so they don't reach the views underneath
        });

        content = rootView.findViewById(R.id.eqLayout);
        messageView = (TextView) rootView.findViewById(R.id.tvMessage);
        eqSwitch = (SwitchView) rootView.findViewById(R.id.switchEq);
        eqSwitch.setOnToggleListener(switchListener);

        bands = (EqualizerBands) rootView.findViewById(R.id.eqBands);
        bands.setOnEqBandChange(bandListener);
        legend = (YAxisLegend) rootView.findViewById(R.id.eqBandsLegend);

        rootView.findViewById(R.id.btnPresetLeft).setOnClickListener(presetClickListener);
        rootView.findViewById(R.id.btnPresetRight).setOnClickListener(presetClickListener);
        ViewPager presetPager = (ViewPager) rootView.findViewById(R.id.presetViewPager);
        presetPager.setAdapter(presetAdapter);
        presetPager.setOnPageChangeListener(pageListener);
        this.presetPager = presetPager;

        KnobView bassBoost = (KnobView) rootView.findViewById(R.id.knobBassBoost);
        bassBoost.setTitle("BASS BOOST");
        // Both knobs start at 0 on a 0–1000 scale and stay disabled until updateControls receives
        // effect info.
        bassBoost.setMax(1000);
        bassBoost.setPosition(0);
        bassBoost.setEnabled(false);
        bassBoost.setOnKnobChangeListener(knobListener);
        bassBoostKnob = bassBoost;

        KnobView virtualizer = (KnobView) rootView.findViewById(R.id.knobVirtualizer);
        virtualizer.setTitle("VIRTUALIZER");
        virtualizer.setMax(1000);
        virtualizer.setPosition(0);
        virtualizer.setEnabled(false);
        virtualizer.setOnKnobChangeListener(knobListener);
        virtualizerKnob = virtualizer;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStates)
    {
        super.onActivityCreated(savedInstanceStates);

        if (this.listener != null)
        {
            this.listener.addAudioFxCallback(eqStateListener);
        }

        // Fills the controls immediately with the current state; after this, updates arrive
        // through eqStateListener.
        updateControls();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The callback is removed here, in onDestroy, so effect changes no longer rebind this
        // fragment's views.
        if (listener != null)
        {
            listener.onEqualizerClosed();
            listener.removeAudioFxCallback(eqStateListener);
        }
    }

    @Override
    public void onDetach()
    {
        // Drops a pending delayed refresh so it cannot rebind views after the fragment has left
        // its activity.
        handler.removeCallbacks(refresher);
        super.onDetach();
    }

    private void updateControls()
    {
        final PlayerListener listener = this.listener;
        if (listener != null)
        {
            KnobView bassBoost = bassBoostKnob;
            KnobView virtualizer = virtualizerKnob;
            AudioFxInfo info = listener.getAudioFxInfo();
            if (info != null)
            {
                bindAudioFx(info);

                // A negative strength locks the knob at position 0, while the knob's enabled state
                // still follows the effect's enabled flag; the same rule applies to the
                // virtualizer below.
                if (info.bassStrength >= 0)
                {
                    bassBoost.setKnobMoveEnabled(true);
                    bassBoost.setPosition(info.bassStrength);
                }
                else
                {
                    bassBoost.setKnobMoveEnabled(false);
                    bassBoost.setPosition(0);
                }
                bassBoost.setEnabled(info.bassEnabled);

                if (info.virtStrength >= 0)
                {
                    virtualizer.setKnobMoveEnabled(true);
                    virtualizer.setPosition(info.virtStrength);
                }
                else
                {
                    virtualizer.setKnobMoveEnabled(false);
                    virtualizer.setPosition(0);
                }
                virtualizer.setEnabled(info.virtEnabled);
            }
        }
    }

    private void selectPreset(int index)
    {
        currentPreset = index;
        presetPager.setCurrentItem(index, false);
    }

    /**
     * Only info with version 1 is bound to the controls. Any other version hides the effect
     * controls and shows a message, with -1 getting its own text.
     */
    private void bindAudioFx(AudioFxInfo info)
    {
        if (info != null)
        {
            if (1 == info.version)
            {
                eqSwitch.setChecked(info.eqEnabled);

                presetNames = info.presetNames;
                if (presetAdapter != null)
                {
                    // The page count is presetNames.length + 1, so the pager must be told when the
                    // names change.
                    presetAdapter.notifyDataSetChanged();
                }

                if (presetNames != null)
                {
                    if (info.presetIndex >= 0)
                    {
                        selectPreset(info.presetIndex);
                    }
                    else
                    {
                        // custom preset
                        selectPreset(presetNames.length);
                    }
                }

                int[] bandLevels = info.bandLevels;
                int[] levelRange = info.levelRange;
                int[] bandCenters = info.bandCenters;

                if (bandLevels != null && levelRange != null && bandCenters != null)
                {
                    // The labels come from levelRange divided by 1000 and formatted in the default
                    // locale; for example, {-1500, 1500} gives "1.5dB" at the top, "-1.5dB" at the
                    // bottom and (1500 - 1500) / 1000 = "0.0dB" in the middle.
                    String topLabel = String.format("%.1fdB", levelRange[1] / 1000f);
                    String bottomLabel = String.format("%.1fdB", levelRange[0] / 1000f);
                    String bottomHalfLabel = String.format("%.1fdB",
                            (levelRange[1] - Math.abs(levelRange[0])) / 1000f);

                    YAxisLegend legend = this.legend;
                    legend.topLabel = topLabel;
                    legend.middleLabel = bottomHalfLabel;
                    legend.bottomLabel = bottomLabel;
                    legend.requestLayout();

                    EqualizerBands bands = this.bands;
                    int bandCount = bandLevels.length;
                    Context context = bands.getContext();
                    // Bands are rebuilt from scratch on every bind, one per entry of bandLevels.
                    // bandCenters is read with the same index, so it must be at least as long as
                    // bandLevels.
                    bands.removeAllViews();
                    bands.bands = new View[bandCount];
                    for (int index = 0; index < bandCount; index++)
                    {
                        String title = EqualizerBands.formatFrequency(bandCenters[index]);
                        EqualizerBand band = new EqualizerBand(context);
                        band.setOnEqBandChangeListener(bands.new BandListener(index));
                        band.setTitle(title);
                        band.setContentDescription(title + " band");
                        band.setMin(levelRange[0]);
                        band.setMax(levelRange[1]);
                        band.setPosition(bandLevels[index]);
                        // Each band gets the parent's bandPadding on both sides and shares
                        // levelRange as its slider bounds.
                        band.setPadding(bands.bandPadding, 0, bands.bandPadding, 0);
                        bands.addView(band);
                        bands.bands[index] = band;
                    }
                }
            }
            else
            {
                // hide content and show message
                this.content.setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
                if (-1 == info.version)
                {
                    this.messageView.setText("Audio FXs not supported by your device!");
                }
                else
                {
                    this.messageView.setText("Unable to initialize AudioFxs!");
                }
            }
        }
    }

    /**
     * Posted by pageListener after a preset change; it rebinds the switch, preset page, legend and
     * bands from fresh info, but it does not touch the knobs.
     */
    final class EqualizerRefresher implements Runnable
    {

        @Override
        public void run()
        {
            PlayerListener listener = EqualizerFragment.this.listener;
            if (listener != null)
            {
                // get info and refresh ui
                AudioFxInfo info = listener.getAudioFxInfo();
                bindAudioFx(info);
            }
        }
    }

    final class PresetPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return presetNames != null ? presetNames.length + 1 : 0; // extra page for the custom preset
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // Each page object is the TextView itself, as returned from instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            TextView tv = new TextView(getActivity());
            tv.setTextColor(0xFF37D2FF);
            tv.setShadowLayer(0.0001f, 0, -1, 0xFF37D2FF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            Typeface face = FontCache.getTypeface(getActivity(), 7);
            if (face != null)
            {
                tv.setTypeface(face);
            }
            if (presetNames != null)
            {
                // The last page is the custom one; every other page shows its preset name
                // upper-cased in the default locale.
                if (position == getCount() - 1)
                {
                    tv.setText("CUSTOM");
                }
                else
                {
                    tv.setText(presetNames[position].toUpperCase());
                }
            }
            if (tv != null)
            {
                container.addView(tv);
            }
            return tv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the TextView that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
