/*
 * Tests what the metronome does on each beat: starting and stopping, the bar sound every
 * beatsPerBar ticks, the rate slider scaling the interval, the indicator's direction per tick, and
 * vibration instead of sound. Ticks are driven by running new TickTask instances on the activity's
 * Metronome. played() reads and then stops both AudioTracks, so each tick's sound is seen on its
 * own. Interval checks compare the static prevTickTime and nextTickTime with 6000000 / (bpm * rate
 * percent).
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.metronome.Metronome;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

// 拍の開始・停止、小節の頭、アゴーギグ率、インジケーター、バイブレーション
public class BeatTest extends AppTestCase {
    private Metronome metronome;

    @Before
    public void takeMetronome() {
        // Taken after launch, so it is the Metronome of the activity built for this test.
        metronome = activity.metronome;
    }

    private void startStop() {
        touch(R.id.btn_startstop);
    }

    // 10 BPM: the timer's own next tick stays 6 s away while a test drives the ticks
    private void slowest() {
        touch(activity.findViewById(R.id.tempo_slider), 0f);
    }

    private void pickBeats(int beats) {
        Spinner spinner = activity.findViewById(R.id.spinner_beat);
        spinner.setSelection(beats);
        // Advances the main looper clock by 100 ms. Any selection callback the spinner posts then
        // reaches the activity before beatsPerBar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // "B" when the bar sound played, "b" for the beat sound, "-" for none
    private String played() {
        String s = metronome.sounds.barTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? "B"
                : metronome.sounds.beatTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? "b" : "-";
        // Stopping both tracks resets their play state, so the next call reports only what the
        // following tick started.
        metronome.sounds.barTrack.stop();
        metronome.sounds.beatTrack.stop();
        return s;
    }

    private String ticks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each run is one tick, and its sound is read right after it, so the string has one
            // character per tick.
            metronome.new TickTask().run();
            sb.append(played());
        }
        return sb.toString();
    }

    @Test
    public void startButtonTicksAtTheTempoAndStops() {
        Button button = activity.findViewById(R.id.btn_startstop);
        startStop();
        assertTrue(metronome.running);
        assertEquals("Stop", button.getText().toString());
        assertEquals("B", played());
        // At 120 BPM and rate 100 the gap is 6000000 / 12000 = 500, one beat in ms.
        assertEquals(6000000 / (120 * 100), Metronome.nextTickTime - Metronome.prevTickTime);
        startStop();
        assertFalse(metronome.running);
        assertEquals("Start", button.getText().toString());
    }

    @Test
    public void barSoundComesEveryBeatsPerBar() {
        slowest();
        pickBeats(3);
        assertEquals(3, metronome.beatsPerBar);
        startStop();
        // The start itself plays the first B. Six driven ticks then give bbBbbB, a bar sound every
        // third tick.
        assertEquals("BbbBbbB", played() + ticks(6));
        pickBeats(0);
        // After selection 0, every tick plays the beat sound and none plays the bar sound.
        assertEquals("bbb", ticks(3));
    }

    @Test
    public void rateSliderScalesTheBeatAndATempoResetsIt() {
        SeekBar rate = activity.findViewById(R.id.agogik_slider);
        startStop();
        // The right end sets rate 200, halving the gap to 6000000 / 24000 = 250. The left end sets
        // 50, doubling it to 1000.
        touch(rate, 1f);
        assertEquals(200, activity.agogik);
        assertEquals(6000000 / (120 * 200), Metronome.nextTickTime - Metronome.prevTickTime);
        touch(rate, 0f);
        assertEquals(50, activity.agogik);
        assertEquals(6000000 / (120 * 50), Metronome.nextTickTime - Metronome.prevTickTime);
        // The a tempo button puts noteScale back to 100 and moves the slider to match, restoring
        // the 500 gap.
        touch(R.id.btn_atempo);
        assertEquals(100, metronome.noteScale);
        assertEquals(100, rate.getProgress());
        assertEquals(6000000 / (120 * 100), Metronome.nextTickTime - Metronome.prevTickTime);
    }

    @Test
    public void indicatorSwingsOneWayPerBeat() throws InterruptedException {
        MetronomeIndicatorView indicator = activity.findViewById(R.id.metronome_indicator);
        startStop();
        // per tick parity: how far the marker went forward and back between two frames
        float[] forward = new float[2];
        float[] back = new float[2];
        int lastTick = -1;
        float lastValue = 0;
        // Real time is used because the marker is moved by the app's refresh timer. At 500 ms a
        // beat, 1.3 s spans two or three ticks.
        long end = System.currentTimeMillis() + 1300;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(30);
            int tick = metronome.tickCount;
            idle();
            // A tick between the two reads would mix two beats in one step, so this sample is
            // dropped and pairing starts over.
            if (tick != metronome.tickCount) {
                lastTick = -1;
                continue;
            }
            // Only steps within one tick count. Each is summed as forward or back under the tick's
            // parity, tick & 1.
            if (tick == lastTick) {
                float step = indicator.value - lastValue;
                if (step > 0) forward[tick & 1] += step;
                else back[tick & 1] -= step;
            }
            lastTick = tick;
            lastValue = indicator.value;
        }
        // Even ticks may move the marker only forward and odd ticks only back, so each beat is one
        // full swing.
        assertTrue(forward[0] > 0 && back[0] == 0);
        assertTrue(back[1] > 0 && forward[1] == 0);
    }

    @Test
    public void vibrationAndSoundMenuItemsSwitchWhatATickDoes() {
        Vibrator vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        slowest();
        pickMenu(R.id.action_setvib);
        pickMenu(R.id.action_setsound);
        startStop();
        // After the two menu picks, sound is off and vibration on: the start vibrates 100 ms and
        // plays nothing. The next tick vibrates 50 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals("--", played() + ticks(1));
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }
}
