/*
 * Handles the OK button of the save dialog. It reads each voice bar's current position, converts
 * it with the matching VoiceSettingsRow.progressTo... helper and writes the result through
 * TtsService using the row's context. It then cancels the dialog.
 */
package cyvitro.tts.bestofvox.row;

import android.content.DialogInterface;
import android.widget.SeekBar;

import cyvitro.tts.ttsservice.TtsService;

final class SaveSettingsListener implements DialogInterface.OnClickListener {
    final VoiceSettingsRow row;
    final SeekBar volumeBar, articulationBar, pauseBar, pitchBar, rangeBar, timbreBar;

    SaveSettingsListener(VoiceSettingsRow row, SeekBar volumeBar,
                         SeekBar articulationBar, SeekBar pauseBar, SeekBar pitchBar,
                         SeekBar rangeBar, SeekBar timbreBar) {
        this.row = row;
        this.volumeBar = volumeBar;
        this.articulationBar = articulationBar;
        this.pauseBar = pauseBar;
        this.pitchBar = pitchBar;
        this.rangeBar = rangeBar;
        this.timbreBar = timbreBar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Values come from the bar positions, not from what MainActivity last received; for
        // example, a voice volume bar at 50 writes 50 * 80 / 100 + 20 = 60.
        TtsService.setVolume(row.context, VoiceSettingsRow.progressToVolume(volumeBar));
        TtsService.setArticulationRate(row.context, VoiceSettingsRow.progressToRate(articulationBar));
        // The link checkbox state is not written; bindView checks the box later only when the two
        // saved rates are equal.
        TtsService.setPauseRate(row.context, VoiceSettingsRow.progressToRate(pauseBar));
        TtsService.setPitch(row.context, VoiceSettingsRow.progressToPitch(pitchBar));
        TtsService.setRange(row.context, VoiceSettingsRow.progressToRange(rangeBar));
        TtsService.setTimbre(row.context, VoiceSettingsRow.progressToTimbre(timbreBar));
        dialog.cancel();
    }
}
