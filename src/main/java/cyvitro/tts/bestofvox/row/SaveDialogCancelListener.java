/*
 * Negative-button handler for the save dialog: it only cancels the dialog, so nothing is written
 * through TtsService.
 */
package cyvitro.tts.bestofvox.row;

import android.content.DialogInterface;

final class SaveDialogCancelListener implements DialogInterface.OnClickListener {
    final VoiceSettingsRow row;

    SaveDialogCancelListener(VoiceSettingsRow row) {
        this.row = row;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
