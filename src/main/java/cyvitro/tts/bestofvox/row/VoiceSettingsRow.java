/*
 * Builds and drives a settings row whose seek bars control the system music volume and the voice's
 * volume, articulation rate, pause rate, pitch, range and timbre. bindView inflates the layout
 * once and reads the values from TtsService. It turns them into bar positions with the
 * ...ToProgress helpers and also pushes them to MainActivity. When a drag ends,
 * onStopTrackingTouch converts the position back with a progressTo... helper and pushes it to
 * MainActivity again. The two rate bars reach each other and the link checkbox through a shared
 * RateLinkTag. A popup menu opens dialogs that either save the bar values through TtsService or
 * reset everything to 100.
 */
package cyvitro.tts.bestofvox.row;

import android.app.AlertDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cyvitro.tts.bestofvox.drawer.Row;
import cyvitro.tts.bestofvox.ui.MainActivity;
import cyvitro.tts.ttsservice.TtsService;
import cyvitro.tts.witch.R;

/**
 * A row holding all the voice settings.
 */
public final class VoiceSettingsRow implements SeekBar.OnSeekBarChangeListener,
        Row {
    /**
     * The component of this row that links two rates together.
     */
    final class RateLinkTag {
        /**
         * The checkbox that links the two rates together.
         */
        CheckBox linkBox;

        /**
         * The seekbar bound to the setting of the articulation rate.
         */
        SeekBar articulationBar;

        /**
         * The seekbar bound to the setting of the pausing rate.
         */
        SeekBar pauseBar;
    }

    /**
     * The tag used to print pertinent log messages
     */
    private String logTag;
    private LayoutInflater inflater;
    /**
     * Package-private because SaveSettingsListener reads row.context to pass to TtsService; it
     * also backs the dialogs, the popup menu and the content resolver.
     */
    Context context;
    /**
     * Used only for STREAM_MUSIC: reading its maximum and current index, and setting the index
     * when the volume bar is released.
     */
    private AudioManager audioManager;

    /**
     * Creates a new row that allows to parameter the TTS engine. A menu is available button to configure the row.
     *
     * @param inflater the layout inflater
     * @param context  the context
     */
    public VoiceSettingsRow(final LayoutInflater inflater, Context context) {
        // Joins the voice_name string and the class's simple name with a dot, giving "<voice
        // name>.VoiceSettingsRow".
        this.logTag = context.getString(R.string.voice_name) + "."
                + getClass().getSimpleName();
        this.inflater = inflater;
        this.context = context;
        this.audioManager = ((AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Linear mapping from voice volume to bar position: 20 gives 0 and 100 gives 100; for example,
     * 60 gives 40 * 100 / 80 = 50, which progressToVolume turns back into 60.
     */
    static int volumeToProgress(final int volume) {
        return (volume - 20) * 100 / 80;
    }

    /**
     * Piecewise mapping with 100 at progress 50. Below 100 each step is one unit (50 → 0, 99 →
     * 49). From 100 up each step is four units ((300 + 100) / 4 = 100). Integer division drops
     * remainders, so 101 gives 50, which reads back as 100.
     */
    static int rateToProgress(final int rate) {
        if (rate < 100) {
            return rate - 50;
        }
        return (rate + 100) / 4;
    }

    /**
     * Below 100 each step is two units, rounding down (98 → 49, 99 → 49); from 100 up each step is
     * four units, so 100 sits at 50 and 300 at 100.
     */
    static int pitchToProgress(final int pitch) {
        if (pitch < 100) {
            return pitch / 2;
        }
        return (pitch + 100) / 4;
    }

    /**
     * Same mapping as pitchToProgress; for example, 60 → 30 and 200 → (200 + 100) / 4 = 75.
     */
    static int rangeToProgress(final int range) {
        if (range < 100) {
            return range / 2;
        }
        return (range + 100) / 4;
    }

    /**
     * Inverse of volumeToProgress: progress 0 gives 20, 50 gives 40 + 20 = 60 and 100 gives 100.
     */
    static int progressToVolume(final SeekBar volumeSeekbar) {
        return volumeSeekbar.getProgress() * 80 / 100 + 20;
    }

    /**
     * Progress below 50 gives 50 to 99 one-for-one; from 50 up each step adds four, so 50 gives
     * 100 and 75 gives 75 * 4 - 100 = 200.
     */
    static int progressToRate(final SeekBar rateSeekbar) {
        final int progress = rateSeekbar.getProgress();
        if (progress < 50) {
            return progress + 50;
        }
        return progress * 4 - 100;
    }

    /**
     * Progress below 50 is doubled (49 → 98); from 50 up it is progress * 4 - 100, so 50 → 100 and
     * 100 → 300. progressToRange below uses the same formula.
     */
    static int progressToPitch(final SeekBar pitchSeekbar) {
        final int progress = pitchSeekbar.getProgress();
        if (progress < 50) {
            return progress * 2;
        }
        return progress * 4 - 100;
    }

    static int progressToRange(final SeekBar rangeSeekbar) {
        final int progress = rangeSeekbar.getProgress();
        if (progress < 50) {
            return progress * 2;
        }
        return progress * 4 - 100;
    }

    /**
     * The bar runs reversed: progress 50 gives 150 - 50 = 100, and moving the bar up lowers the
     * timbre. bindView and the reset listener position the bar with the same 150 - value formula.
     */
    static int progressToTimbre(final SeekBar timbreSeekbar) {
        final int progress = timbreSeekbar.getProgress();
        return 150 - progress;
    }

    /**
     * Reports the ordinal of RowType.SETTING_ROW as this row's view type.
     */
    @Override
    public int getViewType() {
        return RowType.SETTING_ROW.ordinal();
    }

    @Override
    public View bindView(View view) {
        // The row is built and wired only when no view is passed in; a passed-in view is returned
        // unchanged, with its bars keeping whatever positions they already had.
        if (view == null) {
            // row
            view = this.inflater.inflate(R.layout.setting_row, null);

            // volume seek bar
            final SeekBar volume = (SeekBar) view
                    .findViewById(R.id.volume);
            // The system volume bar works on the stream's own index scale rather than the voice
            // mappings, so its progress goes straight to setStreamVolume.
            volume.setMax(this.audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume.setOnSeekBarChangeListener(this);
            // Re-reads the stream volume on any change under system settings, descendants
            // included, so the bar follows volume changes made outside this row while the row
            // is attached to a window.
            final ContentObserver settingsContentObserver = new ContentObserver(
                    null) {
                @Override
                public void onChange(final boolean selfChange) {
                    super.onChange(selfChange);
                    volume.setProgress(VoiceSettingsRow.this.audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            };

            // Unregistering on detach stops the resolver from calling an observer that still holds
            // this view's bar after the row leaves the window.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(final View row) {
                    VoiceSettingsRow.this.context.getContentResolver().registerContentObserver(
                            Settings.System.CONTENT_URI, true,
                            settingsContentObserver);
                }

                @Override
                public void onViewDetachedFromWindow(final View row) {
                    VoiceSettingsRow.this.context.getContentResolver().unregisterContentObserver(
                            settingsContentObserver);
                }
            });
            // Initial position of the system volume bar; it is not a user change, so
            // onProgressChanged returns early and no volume is written.
            volume.setProgress(this.audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));

            // voice volume seek bar
            final SeekBar voiceVolume = (SeekBar) view
                    .findViewById(R.id.volume_voix);
            voiceVolume.setOnSeekBarChangeListener(this);

            // articulation rate seek bar
            final SeekBar articulationRate = (SeekBar) view
                    .findViewById(R.id.articulation_rate);
            articulationRate.setOnSeekBarChangeListener(this);

            // pause rate seek bar
            final SeekBar pauseRate = (SeekBar) view
                    .findViewById(R.id.pause_rate);
            pauseRate.setOnSeekBarChangeListener(this);

            // checkbox to link both rates
            final CheckBox cbLinkRates = (CheckBox) view
                    .findViewById(R.id.cb_link_rates);
            cbLinkRates
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                final CompoundButton buttonView,
                                final boolean isChecked) {
                            // Only checking the box copies a value: the pause bar takes the
                            // articulation bar's position and the pause rate follows, so the two
                            // match. Unchecking leaves both rates as they are.
                            if (isChecked) {
                                pauseRate.setProgress(articulationRate
                                        .getProgress());

                                final int rate = progressToRate(pauseRate);
                                MainActivity.setPauseRate(rate);
                            }
                        }
                    });

            // One tag object shared by both rate bars lets the seek bar callbacks find the partner
            // bar and the checkbox from the SeekBar argument alone.
            final RateLinkTag tags = new RateLinkTag();
            tags.linkBox = cbLinkRates;
            tags.articulationBar = articulationRate;
            tags.pauseBar = pauseRate;

            articulationRate.setTag(tags);
            pauseRate.setTag(tags);

            // pitch
            final SeekBar pitch = (SeekBar) view
                    .findViewById(R.id.pitch);
            pitch.setOnSeekBarChangeListener(this);

            // range
            final SeekBar range = (SeekBar) view
                    .findViewById(R.id.range);
            range.setOnSeekBarChangeListener(this);

            // timbre
            final SeekBar timbre = (SeekBar) view
                    .findViewById(R.id.timbre);
            timbre.setOnSeekBarChangeListener(this);

            // set values
            final int articulation = TtsService.getArticulationRate(this.context);
            final int pause = TtsService.getPauseRate(this.context);
            // The rates count as linked only when the stored values are equal: 150 and 150 check
            // the box, while 150 and 149 uncheck it.
            final boolean linkRates = articulation == pause;

            voiceVolume
                    .setProgress(volumeToProgress(TtsService.getVolume(this.context)));
            MainActivity.setVolume(TtsService.getVolume(this.context));
            articulationRate.setProgress(rateToProgress(articulation));
            MainActivity.setArticulationRate(articulation);
            pauseRate.setProgress(rateToProgress(pause));
            MainActivity.setPauseRate(pause);
            // Both rate bars are positioned before this call, so if it fires the link listener,
            // the articulation position it copies already equals the pause position.
            cbLinkRates.setChecked(linkRates);
            pitch.setProgress(pitchToProgress(TtsService.getPitch(this.context)));
            MainActivity.setPitch(TtsService.getPitch(this.context));
            range.setProgress(rangeToProgress(TtsService.getRange(this.context)));
            MainActivity.setRange(TtsService.getRange(this.context));
            timbre.setProgress(150 - TtsService.getTimbre(this.context));
            MainActivity.setTimbre(TtsService.getTimbre(this.context));

            // menu
            final ImageButton menu = (ImageButton) view
                    .findViewById(R.id.settings);
            // Each click builds a new PopupMenu from R.menu.settings, bound to the bars created in
            // this bindView call.
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View imageButton) {
                    final PopupMenu popup = new PopupMenu(
                            VoiceSettingsRow.this.context, imageButton);
                    final SupportMenuInflater inflater = new SupportMenuInflater(VoiceSettingsRow.this.context);
                    inflater.inflate(R.menu.settings, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {

                                /* Save these settings as the default values */
                                case R.id.menu_default_values: {
                                    // Configuration for the save dialog box
                                    AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(VoiceSettingsRow.this.context);
                                    View saveDialogView = LayoutInflater.from(VoiceSettingsRow.this.context).inflate(R.layout.custom_simple_dialog, null);
                                    saveDialogBuilder.setView(saveDialogView);
                                    final TextView saveDialogTxt = (TextView) saveDialogView.findViewById(R.id.dialog_txt);
                                    saveDialogTxt.setText(R.string.save_settings);
                                    // OK writes the current bar positions through
                                    // SaveSettingsListener; the cancel button or back only closes
                                    // the dialog.
                                    saveDialogBuilder.setCancelable(true)
                                            .setIcon(R.drawable.ic_launcher)
                                            .setTitle(VoiceSettingsRow.this.context.getResources().getString(R.string.description_voice_settings))
                                            .setPositiveButton(android.R.string.ok, new SaveSettingsListener(
                                                            VoiceSettingsRow.this,
                                                            voiceVolume, articulationRate, pauseRate, pitch, range, timbre
                                                    )
                                            )
                                            .setNegativeButton(android.R.string.cancel, new SaveDialogCancelListener(VoiceSettingsRow.this));
                                    final AlertDialog saveDialog = saveDialogBuilder.create();
                                    saveDialog.show();
                                    break;
                                }

                                /* Reset the default values */
                                case R.id.menu_reset_settings: {
                                    // Configuration for the reset dialog box
                                    AlertDialog.Builder resetDialogBuilder = new AlertDialog.Builder(VoiceSettingsRow.this.context);
                                    View resetDialogView = LayoutInflater.from(VoiceSettingsRow.this.context).inflate(R.layout.custom_simple_dialog, null);
                                    resetDialogBuilder.setView(resetDialogView);
                                    final TextView resetDialogTxt = (TextView) resetDialogView.findViewById(R.id.dialog_txt);
                                    resetDialogTxt.setText(R.string.reset_settings);
                                    // OK resets the bars and MainActivity values through
                                    // ResetSettingsListener without writing to TtsService, so the
                                    // saved values stay until the next save.
                                    resetDialogBuilder.setCancelable(true)
                                            .setIcon(R.drawable.ic_launcher)
                                            .setTitle(VoiceSettingsRow.this.context.getResources().getString(R.string.description_voice_settings))
                                            .setPositiveButton(android.R.string.ok, new ResetSettingsListener(
                                                            VoiceSettingsRow.this,
                                                            voiceVolume, articulationRate, pauseRate, cbLinkRates, pitch, range, timbre
                                                    )
                                            )
                                            .setNegativeButton(android.R.string.cancel, new ResetDialogCancelListener(VoiceSettingsRow.this));
                                    final AlertDialog resetDialog = resetDialogBuilder.create();
                                    resetDialog.show();
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Returning true consumes the click for every item, unknown ids
                            // included.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
        return view;
    }

    /**
     * Mirrors a dragged rate bar onto its partner while the link box is checked; the rate values
     * themselves are pushed only when the drag ends.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {

        // if articulation or pause rate is changed, update the other if rates
        // are linked
        if (!fromUser) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.articulation_rate: {
                // Only the two rate bars reach this cast, and bindView gives both of them a
                // RateLinkTag.
                final RateLinkTag tag = (RateLinkTag) seekBar.getTag();
                if (tag.linkBox.isChecked()) {
                    tag.pauseBar.setProgress(progress);
                }
                break;
            }

            case R.id.pause_rate:
                final RateLinkTag tag = (RateLinkTag) seekBar.getTag();
                if (tag.linkBox.isChecked()) {
                    tag.articulationBar.setProgress(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Values reach MainActivity only when a drag ends, each converted by its progressTo... helper;
     * the system volume bar writes the raw stream index instead.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.volume:
                // Flags 0 sets the music stream index with no extra AudioManager flags.
                this.audioManager
                        .setStreamVolume(AudioManager.STREAM_MUSIC,
                                seekBar.getProgress(), 0);
                break;

            case R.id.volume_voix:
                final int vVolume = progressToVolume(seekBar);
                MainActivity.setVolume(vVolume);
                break;

            case R.id.articulation_rate: {
                // change rate now
                final int rate = progressToRate(seekBar);
                final RateLinkTag tag = (RateLinkTag) seekBar.getTag();

                MainActivity.setArticulationRate(rate);

                // When the rates are linked, the same converted rate goes to both settings and the
                // pause bar is moved to this bar's position, so each bar still shows its own
                // value.
                if (tag.linkBox.isChecked()) {
                    tag.pauseBar.setProgress(seekBar.getProgress());
                    MainActivity.setPauseRate(rate);
                }
                break;
            }

            case R.id.pause_rate: {
                // change rate now
                final int rate = progressToRate(seekBar);
                final RateLinkTag tag = (RateLinkTag) seekBar.getTag();

                MainActivity.setPauseRate(rate);

                // Mirror of the articulation case: the articulation bar and rate follow the pause
                // bar.
                if (tag.linkBox.isChecked()) {
                    tag.articulationBar.setProgress(seekBar.getProgress());
                    MainActivity.setArticulationRate(rate);
                }
                break;
            }

            case R.id.pitch: {
                // change pitch now
                final int pitch = progressToPitch(seekBar);

                MainActivity.setPitch(pitch);
                break;
            }

            case R.id.range: {
                // change range now
                final int range = progressToRange(seekBar);

                MainActivity.setRange(range);
                break;
            }

            case R.id.timbre: {
                // change timbre now
                final int timbre = progressToTimbre(seekBar);

                // For example, a timbre bar released at 30 sends 150 - 30 = 120.
                MainActivity.setTimbre(timbre);
                break;
            }
            // Bars with any other id, including the system volume handled above, do nothing here.
            default:
                break;
        }
    }
}
