/*
 * Negative-button handler for the reset dialog: it only cancels the dialog, so bars and voice
 * settings stay unchanged.
 */
package cyvitro.tts.bestofvox.row;

import android.content.DialogInterface;

final class ResetDialogCancelListener implements DialogInterface.OnClickListener{
    final VoiceSettingsRow row;

    ResetDialogCancelListener(VoiceSettingsRow row){
        this.row = row;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
