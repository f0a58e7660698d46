/*
 * Answers a sample-text request at once: it returns the sampletext resource string in the
 * "sampleText" extra with result code LANG_AVAILABLE and finishes without showing any view.
 */
package cyvitro.tts.ttsservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class GetSampleText extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); 
    Intent returnData = new Intent();

    String sample = getString(ResourceIds.StringIds.sampletext);

    returnData.putExtra("sampleText", sample);

    setResult(TextToSpeech.LANG_AVAILABLE, returnData);
    finish();
  }
}
