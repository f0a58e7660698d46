/*
 * Handles the OK button of the reset dialog. It moves each voice bar to the position that stands
 * for the value 100 and sends 100 to MainActivity for every setting. It then checks the rate link
 * box and cancels the dialog. Nothing is written through TtsService here, so the stored values
 * stay as they are until the next save.
 */
package cyvitro.tts.bestofvox.row;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

import cyvitro.tts.bestofvox.ui.MainActivity;

final class ResetSettingsListener implements DialogInterface.OnClickListener {
    final VoiceSettingsRow row;
    final SeekBar volumeBar, articulationBar, pauseBar, pitchBar, rangeBar, timbreBar;
    final CheckBox linkBox;

    ResetSettingsListener(VoiceSettingsRow row, SeekBar volumeBar,
                         SeekBar articulationBar, SeekBar pauseBar, CheckBox linkBox, SeekBar pitchBar,
                         SeekBar rangeBar, SeekBar timbreBar) {
        this.row = row;
        this.volumeBar = volumeBar;
        this.articulationBar = articulationBar;
        this.pauseBar = pauseBar;
        this.linkBox = linkBox;
        this.pitchBar = pitchBar;
        this.rangeBar = rangeBar;
        this.timbreBar = timbreBar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        volumeBar.setProgress(VoiceSettingsRow.volumeToProgress(100));
        MainActivity.setVolume(100);
        articulationBar.setProgress(VoiceSettingsRow.rateToProgress(100));
        MainActivity.setArticulationRate(100);
        pauseBar.setProgress(VoiceSettingsRow.rateToProgress(100));
        MainActivity.setPauseRate(100);
        // The pause bar already sits at rateToProgress(100) = 50, like the articulation bar, so if
        // checking the box fires the link listener, the copy it makes changes nothing.
        linkBox.setChecked(true);
        pitchBar.setProgress(VoiceSettingsRow.pitchToProgress(100));
        MainActivity.setPitch(100);
        rangeBar.setProgress(VoiceSettingsRow.rangeToProgress(100));
        MainActivity.setRange(100);
        // The timbre bar runs reversed: 150 - 100 = 50, which progressToTimbre reads back as 100.
        timbreBar.setProgress(150 - 100);
        MainActivity.setTimbre(100);
        dialog.cancel();
    }
}
