/*
 * A process-wide singleton plays alerts and screen previews through one MediaPlayer and one lazily
 * made TextToSpeech engine. playAlert picks from the ringer mode and the alert row whether to play
 * a sound, speak, vibrate, or several of these; speech asked for before the engine is ready is
 * queued and run by onTtsReady. Each start and end of playback goes to the Listener, and the
 * preview flags let canStop and isSoundPlaying tell previews from alerts. start adds the
 * call-state listener, shutdown frees the engine, and close drops the call listener and the
 * singleton.
 */
package app.alert;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;

/**
 * The sound player of the alerts, kept by MailAppService: plays an alert's sound (an asset, a file
 * or a ringtone URI), its vibration and its text to speech, and through its binder the previews of
 * the settings screens. It follows the ringer mode unless the alert overrides silent mode, and
 * stops when a call rings (after start()).
 */
public class SoundPlayer extends RecorderService.Stub {

    /** Sound types of the alerts table (column soundType). */
    public static final int SOUND_ASSET = 8;
    public static final int SOUND_FILE = 16;
    public static final int SOUND_TTS = 32;
    /**
     * playSound parses any type other than asset or file, this one included, as a URI.
     */
    public static final int SOUND_URI = 64;

    public interface Listener {
        void onPlayerState(boolean isPlaying);
    }

    private static final String TAG = SoundPlayer.class.getName();
    /**
     * The speed, pitch and pause settings index these tables from 0 to 4; level sends any value
     * outside that range to 2, the middle entry.
     */
    private static final float[] SPEEDS = { 0.5f, 0.75f, 1.0f, 1.5f, 2.0f };
    private static final float[] PITCHES = { 0.5f, 0.75f, 1.0f, 1.5f, 2.0f };
    /**
     * Milliseconds of silence between two spoken lines.
     */
    private static final long[] PAUSES = { 100, 250, 500, 1000, 2000 };

    /**
     * Only ever holds the application context, from getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static SoundPlayer instance;

    private final Context context;
    private Listener listener;
    /**
     * The one current MediaPlayer, null when none plays; only playSound sets it and only
     * stopPlayer clears it.
     */
    private MediaPlayer player;
    /** whether the current playback is a screen's preview rather than an alert */
    private boolean preview;
    private TextToSpeech tts;
    /**
     * Set only by onTtsReady after a successful init; until then speech waits in pendingSpeech.
     */
    private boolean ttsReady;
    /**
     * Speech asked for before the engine finished init, run in order by onTtsReady.
     */
    private final List<Runnable> pendingSpeech = new ArrayList<>();
    /**
     * Counts up so each utterance gets its own id.
     */
    private int utterances;
    /**
     * The preview flag for speech, set when queued speech actually starts.
     */
    private boolean speakingPreview;
    /**
     * Non-null while registered for call state, which also keeps start from registering twice.
     */
    private PhoneStateListener phoneListener;

    private SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class, the same lock close takes to clear instance.
     */
    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Stops the player whenever a call rings. */
    @SuppressWarnings("deprecation")
    public void start() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony there are no call states; with a listener already set nothing more is
        // needed.
        if (telephony == null || phoneListener != null) {
            return;
        }
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Both ringing and off-hook stop the sound, speech and vibration.
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    stopSound();
                }
            }
        };
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The player is its own Stub, so asInterface in this process returns this object.
     */
    public IBinder getBinder() {
        return this;
    }

    /**
     * Plays an alert (a row of the alerts table) with the vibration row and the text to speak
     * (used when the alert's sound type is text to speech).
     */
    public synchronized void playAlert(ContentValues alert, ContentValues vibrate, String ttsText) {
        boolean overrideSilent = isSet(alert, "overrideSilent");
        int ringer = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // Silent mode without the override returns before vibration too, so nothing at all
        // happens.
        if (ringer == AudioManager.RINGER_MODE_SILENT && !overrideSilent) {
            Logger.info(TAG, "Ringer silent: no sound");
            return;
        }
        // In vibrate mode sound plays only with overrideSilent; in normal mode it always may.
        boolean sound = ringer == AudioManager.RINGER_MODE_NORMAL || overrideSilent;
        Integer soundType = alert.getAsInteger("soundType");
        String soundFile = alert.getAsString("soundFile");
        boolean played = false;
        if (sound && soundType != null) {
            if (soundType == SOUND_TTS) {
                played = speakText(ttsText, intOf(alert, "ttsSpeed"), intOf(alert, "ttsPauses"),
                        intOf(alert, "ttsPitch"), false);
            } else if (!TextUtils.isEmpty(soundFile)) {
                // With the override the sound goes to the alarm stream, which the ringer mode does
                // not mute.
                played = playSound(soundFile, soundType,
                        overrideSilent ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION, false);
            }
        }
        // Vibrates when nothing played, when the ringer is not normal, or when vibrateOnSound is
        // 1: in vibrate mode without override the pattern runs alone, while in normal mode a
        // played sound gets vibration only with vibrateOnSound.
        if (!played || ringer != AudioManager.RINGER_MODE_NORMAL || isSet(alert, "vibrateOnSound")) {
            vibrate(vibrate == null ? null : vibrate.getAsString("pattern"));
        }
    }

    private static boolean isSet(ContentValues values, String key) {
        Integer value = values.getAsInteger(key);
        // Any value other than exactly 1, a missing column included, counts as not set.
        return value != null && value == 1;
    }

    private static int intOf(ContentValues values, String key) {
        Integer value = values.getAsInteger(key);
        // A missing speech column falls back to 2, the middle setting.
        return value == null ? 2 : value;
    }

    private void vibrate(String pattern) {
        long[] timings = AlertContract.PatternHelper.parse(pattern);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // An empty pattern vibrates nothing.
        if (timings.length == 0 || vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1 means the waveform plays once without repeating.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
        } else {
            vibrator.vibrate(timings, -1);
        }
    }

    @SuppressWarnings("deprecation")
    private synchronized boolean playSound(String source, int soundType, int stream, boolean isPreview) {
        // Only one MediaPlayer at a time: any earlier sound, alert or preview, is stopped first.
        stopPlayer();
        MediaPlayer mp = new MediaPlayer();
        try {
            if (soundType == SOUND_ASSET) {
                // An asset is opened by descriptor with its offset and length, so only its own
                // bytes inside the package are played.
                try (AssetFileDescriptor fd = context.getAssets().openFd(source)) {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (soundType == SOUND_FILE) {
                mp.setDataSource(source);
            } else {
                mp.setDataSource(context, Uri.parse(source));
            }
            // The stream must be set before prepare to take effect.
            mp.setAudioStreamType(stream);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer done) {
                    onPlayerDone(done);
                }
            });
            // prepare blocks until the source is ready; a failure here releases the new player,
            // and as stopPlayer already ran no player is left current.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            Logger.error(TAG, "Cannot play " + source + ": " + e.getMessage());
            mp.release();
            return false;
        }
        // Kept only after a successful start, so player is never a player that failed.
        player = mp;
        preview = isPreview;
        notifyState(true);
        return true;
    }

    private synchronized void onPlayerDone(MediaPlayer done) {
        // A completion from a player that has since been replaced only releases that one, leaving
        // the current player alone.
        if (done == player) {
            stopPlayer();
            // Speech may still run, so the state sent is isPlaying rather than false.
            notifyState(isPlaying());
        } else {
            done.release();
        }
    }

    private synchronized void stopPlayer() {
        if (player != null) {
            try {
                // stop throws IllegalStateException in states where it is not allowed; that is
                // ignored so release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            player.release();
            player = null;
        }
    }

    private synchronized boolean speakText(String text, final int speed, final int pauses, final int pitch,
            final boolean isPreview) {
        // Null or empty text plays nothing, so playAlert falls back to vibration.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Every run of line breaks ends a line, and the lines are spoken one by one with a pause
        // between; for example "A\n\nB" gives the lines A and B with one pause.
        final String[] lines = text.trim().split("\n+");
        Runnable speech = new Runnable() {
            @Override
            public void run() {
                tts.setSpeechRate(SPEEDS[level(speed)]);
                tts.setPitch(PITCHES[level(pitch)]);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        // QUEUE_ADD appends to what is already being said instead of cutting it
                        // off.
                        tts.playSilentUtterance(PAUSES[level(pauses)], TextToSpeech.QUEUE_ADD, null);
                    }
                    utterances++;
                    tts.speak(lines[i], TextToSpeech.QUEUE_ADD, null, "alert" + utterances);
                }
                speakingPreview = isPreview;
            }
        };
        // Made once, on the first speech; init runs asynchronously and ends in onTtsReady.
        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    onTtsReady(status == TextToSpeech.SUCCESS);
                }
            });
            tts.setOnUtteranceProgressListener(new SpeechListener());
        }
        if (ttsReady) {
            speech.run();
        } else {
            // Waits for onInit; stopSound clears the queue.
            pendingSpeech.add(speech);
        }
        // Reports playing at once even while speech waits for the engine, in line with isPlaying
        // counting pendingSpeech.
        notifyState(true);
        return true;
    }

    private synchronized void onTtsReady(boolean success) {
        // On failure the queued speech is dropped unspoken.
        ttsReady = success;
        if (success) {
            for (Runnable speech : pendingSpeech) {
                speech.run();
            }
        } else {
            Logger.error(TAG, "Text to speech not available");
        }
        pendingSpeech.clear();
        notifyState(isPlaying());
    }

    private static int level(int value) {
        // Checked against the length of SPEEDS; all three tables have five entries.
        return value >= 0 && value < SPEEDS.length ? value : 2;
    }

    private class SpeechListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Sent after each utterance, and isSpeaking can still be true while later lines wait
            // in the queue.
            notifyState(isPlaying());
        }

        @Override
        public void onError(String utteranceId) {
            notifyState(isPlaying());
        }
    }

    private void notifyState(boolean playing) {
        Listener l = listener;
        if (l != null) {
            l.onPlayerState(playing);
        }
    }

    /** Whether an alert plays, or (with previews) anything plays. */
    public synchronized boolean canStop(boolean previews) {
        // Example: with only a preview sound playing, canStop(false) is false and canStop(true) is
        // true.
        return (player != null && (previews || !preview)) || (isSpeaking() && (previews || !speakingPreview));
    }

    /** Whether a screen's preview plays. */
    public synchronized boolean isSoundPlaying() {
        return (player != null && preview) || (isSpeaking() && speakingPreview);
    }

    /** Stops the sound, the speech and the vibration. */
    public synchronized void stopSound() {
        stopPlayer();
        // Emptying the queue keeps speech that waits on the engine from starting after a stop.
        pendingSpeech.clear();
        if (tts != null) {
            tts.stop();
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
        // Sent as false even when nothing was playing.
        notifyState(false);
    }

    /** Stops playing and lets go of the speech engine. */
    public synchronized void shutdown() {
        stopSound();
        if (tts != null) {
            tts.shutdown();
            // A later speak makes a new engine and waits for its init again.
            tts = null;
            ttsReady = false;
        }
    }

    /** Stops listening to calls; the next getInstance makes a new player. */
    @SuppressWarnings("deprecation")
    public synchronized void close() {
        if (phoneListener != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
        listener = null;
        // The lock getInstance takes, so a concurrent getInstance sees either this player or null.
        synchronized (SoundPlayer.class) {
            // Another player may be current by now; only this one is cleared.
            if (instance == this) {
                instance = null;
            }
        }
    }

    // RecorderService, for the screens

    @Override
    public void playFile(String path, int soundType, boolean overrideSilent, int stream) {
        // Previews with overrideSilent go to the alarm stream like alerts; the others use the
        // screen's stream.
        playSound(path, soundType, overrideSilent ? AudioManager.STREAM_ALARM : stream, true);
    }

    @Override
    public synchronized void setPlaybackPaused(boolean paused) {
        if (player == null) {
            return;
        }
        // Resumes only a paused player and pauses only a playing one; with no player the call does
        // nothing.
        if (paused && player.isPlaying()) {
            player.pause();
        } else if (!paused && !player.isPlaying()) {
            player.start();
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        // Counts queued speech too, so a player waiting on engine init reports playing.
        return player != null || isSpeaking() || !pendingSpeech.isEmpty();
    }

    @Override
    public void stop() {
        stopSound();
    }

    @Override
    public void speak(String text, int speed, int pauses, int pitch) {
        speakText(text, speed, pauses, pitch, true);
    }

    @Override
    public synchronized boolean isSpeaking() {
        // False until the engine's init succeeded, even if speech is queued.
        return tts != null && ttsReady && tts.isSpeaking();
    }
}
