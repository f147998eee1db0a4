/*
 * Test screen for speech understanding. The start button routes audio through Bluetooth SCO and
 * starts the SpeechManager, whose callback appends each recognized text fragment to a buffer shown
 * in the result field. The stop button ends Bluetooth SCO and stops understanding. The buffer is
 * created fresh at each start, so the earlier session's text is replaced once new text arrives.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.speech.xunfei.SpeechManager;

public class SpeechActivity extends Activity {
    static final String TAG = "SpeechActivity";
    private StringBuffer stringBuffer;
    Button recordStart;

    Button recordStop;
    EditText result;
    private SpeechManager speechManager;
    private AudioManager mAudioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech);
        ButterKnife.bind(this);
        // underVolListener is a field initializer, so it already exists when onCreate passes it to
        // SpeechManager.
        speechManager = new SpeechManager(this, underVolListener);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }


    SpeechManager.UnderVolListener underVolListener = new SpeechManager.UnderVolListener() {
        @Override
        public void getVolNum(int num) {

        }

        @Override
        public void getUnderMessage(String message) {
            // A fragment that is only a comma or a period is dropped. Any other fragment is
            // appended and the whole buffer is written again, so the field shows the session's
            // running transcript.
            if (message.equals(",") || message.equals(".")) {

            } else {
                stringBuffer.append(message);
                result.setText(stringBuffer.toString());
            }

        }

        @Override
        public void netError() {
        }

        @Override
        public void resultError(int status) {


        }

        @Override
        public void getJson(String jsonStr) {
        }
    };

    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.record_start:
                setVoiceByBt();
                // A new buffer on each start discards the text from the previous session.
                stringBuffer = new StringBuffer();
                speechManager.startUnderstander();
                break;
            case R.id.record_stop:
                setCloseByBt();
                speechManager.stopUnderstanding();
                break;
        }
    }

    public void setVoiceByBt() {
        Log.e(TAG, "setVoiceByBt: " + mAudioManager.isBluetoothScoOn());
        // Nothing changes when SCO is already reported on. Otherwise routing is flagged on and the
        // SCO audio link is started, with the state logged before and after.
        if (mAudioManager.isBluetoothScoOn()) {

            return;
        } else {
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
            Log.e(TAG, "setVoiceByBt: " + mAudioManager.isBluetoothScoOn());
        }
    }

    public void setCloseByBt() {

        // Turns SCO routing off, stops the link and disables speakerphone, whatever the current
        // state.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setSpeakerphoneOn(false);
    }
}
