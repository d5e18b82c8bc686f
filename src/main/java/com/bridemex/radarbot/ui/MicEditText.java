/*
 * Wraps an edit text with a microphone button that fills the field from speech. Attaching to a
 * window creates a SpeechRecognizer and its intent, or hides the button when recognition is
 * unavailable; detaching stops and destroys the recognizer. A click either asks for the
 * record-audio permission and then starts listening, or stops a session in progress. The listening
 * flag guards both paths, so each start is paired with one stop. Partial results overwrite the
 * text as they arrive, and the button's colour and enabled state track the session through idle,
 * starting and ready-for-speech.
 */
package com.bridemex.radarbot.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.util.ArrayList;

public class MicEditText extends FrameLayout {

    private AppCompatEditText editText;
    private AppCompatImageButton micButton;
    private SpeechRecognizer recognizer;
    private Intent recognitionIntent;
    private boolean listening;


    public MicEditText(Context context) {
        super(context);
        init(context, null);
    }

    public MicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MicEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MicEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.mic_edit_text, this);
        editText = findViewById(R.id.editText);
        micButton = findViewById(R.id.micButton);

        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both starts and stops, chosen by the listening flag.
                if(!listening) {
                    requestPermissionAndStart();
                }
                else {
                    stopListening();
                }
            }
        });
    }


    public AppCompatEditText getEditText() {
        return editText;
    }

    public String getText() {
        Editable editable = editText.getText();
        // Returns null, not an empty string, when the edit text has no Editable.
        return editable != null ? editable.toString() : null;
    }

    public void setText(int resid) {
        editText.setText(resid);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }


    /**** voice recognition ****/

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor no recognizer is created; the detach path skips in the same way.
        if(isInEditMode()) {
            return;
        }

        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(getRecognitionListener());

            // Partial results are what fill the field. The three 10000 ms extras ask for at least
            // ten seconds of input, and ten seconds of silence, before the recognizer treats
            // speech as complete.
            recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000);
        } else {
            // With the button gone, startListening cannot be reached, so recognizer is null only
            // when nothing can use it.
            micButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(isInEditMode()) {
            return;
        }

        if(recognizer != null) {
            // Stopping first releases audio focus and resets the button before the recognizer is
            // destroyed. Setting it to null lets a later attach create a fresh one.
            stopListening();
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void requestPermissionAndStart() {
        BaseActivity.getCurrent().requestPermission(Manifest.permission.RECORD_AUDIO, new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(int result) {
                AlertDialog.Builder builder = null;

                // Result 0 starts listening and -2 builds a dialog. Any other value leaves builder
                // null, so nothing else happens.
                switch (result) {
                    case 0:
                        startListening();
                        break;

                    case -2:
                        // permanently denied: offer to open the app settings
                        builder = new AlertDialog.Builder(BaseActivity.getCurrent());
                        builder.setMessageResource(R.string.permission_always_denied_warning);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the dialog click, a main-looper post opens the settings
                                // screen for this app's package, using whichever activity is
                                // current at that time.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.bridemex.radarbot", null));
                                        BaseActivity.getCurrent().startActivity(intent);
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        break;
                }

                if (builder != null) {
                    builder.setTitleText(getContext().getString(R.string.permision_warning));
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.build();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Takes audio focus and shows the disabled starting state before the recognizer begins;
     * onReadyForSpeech later turns the button red and enabled. A second call while already
     * listening returns at once.
     */
    private void startListening() {
        if(listening) {
            return;
        }

        requestAudioFocus();
        setRecordStatus(1);
        listening = true;
        recognizer.startListening(recognitionIntent);
    }

    /**
     * Called from the button, onEndOfSpeech, onError and detach. The early return makes repeat
     * calls do nothing, so only the first one stops the recognizer and gives back audio focus.
     */
    private void stopListening() {
        if(!listening) {
            return;
        }

        recognizer.stopListening();
        listening = false;

        setRecordStatus(0);
        abandonAudioFocus();
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Passing null matches the null listener given when focus was requested.
        audioManager.abandonAudioFocus(null);
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // KitKat and later ask for exclusive transient focus; older versions ask for plain
        // transient focus, both on the music stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * The button is disabled only for status 1, so between startListening and onReadyForSpeech a
     * click cannot stop the session. Red marks only status 2. Values other than 0, 1 and 2 leave
     * the button as it is.
     */
    private void setRecordStatus(int status) {
        int colorBlue = getContext().getResources().getColor(R.color.button_blue);
        int colorRed = getContext().getResources().getColor(R.color.button_red);

        switch (status) {
            case 0:
                // idle
                micButton.setEnabled(true);
                SkinUtils.tintView(micButton, colorBlue);
                break;

            case 2:
                // ready for speech
                micButton.setEnabled(true);
                SkinUtils.tintView(micButton, colorRed);
                break;

            case 1:
                // starting
                micButton.setEnabled(false);
                SkinUtils.tintView(micButton, colorBlue);
                break;
        }

    }


    private RecognitionListener getRecognitionListener() {
        return new RecognitionListener() {

            @Override
            public void onReadyForSpeech(Bundle params) {
                setRecordStatus(2);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                stopListening();
            }

            @Override
            public void onError(int error) {
                stopListening();
            }

            // Final results are ignored; the field holds whatever the last partial result wrote.
            @Override
            public void onResults(Bundle results) {
            }

            @Override
            public void onPartialResults(Bundle results) {
                // Only the first hypothesis is used, and it replaces the whole text rather than
                // being appended.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if(matches != null && matches.size() > 0) {
                    editText.setText(matches.get(0));
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        };
    }

}
