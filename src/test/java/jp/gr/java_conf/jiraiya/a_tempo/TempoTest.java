/*
 * Tests each way of setting the tempo and what the screen then shows: the tempo number, with the
 * tempo term on the markings button. The step buttons, the slider, the term popup and tap tempo
 * are each driven. After a change, the running beat's next tick time is checked.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.metronome.Metronome;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

// テンポの設定: ボタン、スライダー、速度記号、タップテンポ
public class TempoTest extends AppTestCase {
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.text_tempo)).getText() + " "
                + ((Button) activity.findViewById(R.id.btn_tempo_markings)).getText();
    }

    @Test
    public void stepButtonsSetTempoSliderAndTerms() {
        click(R.id.btn_inc5, 1);
        assertEquals("125 Allegro", shown());
        // Slider progress is the tempo minus 10, so 125 gives 115 and progress 0 gives 10.
        assertEquals(115, ((SeekBar) activity.findViewById(R.id.tempo_slider)).getProgress());
        click(R.id.btn_dec1, 1);
        // 125 - 1 - 70 + 1 = 55.
        click(R.id.btn_dec5, 14);
        click(R.id.btn_inc1, 1);
        assertEquals("55 Largo/Lento", shown());
        click(R.id.btn_dec5, 10);
        // Ten steps of -5 from 55 would go below 10, but the tempo stops at 10. Sixty steps of +5
        // stop at 300.
        assertEquals("10 Larghissimo", shown());
        click(R.id.btn_inc5, 60);
        assertEquals("300 Prestissimo", shown());
    }

    @Test
    public void sliderSetsTheTempo() {
        touch(activity.findViewById(R.id.tempo_slider), 0f);
        assertEquals("10 Larghissimo", shown());
        assertEquals(10, activity.metronome.bpm);
    }

    @Test
    public void pickedTermSetsItsTypicalTempo() {
        click(R.id.btn_tempo_markings, 1);
        // Picking popup item id 5 sets tempo 71 and shows Adagio.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(5, 0);
        assertEquals("71 Adagio", shown());
    }

    @Test
    public void tempoChangeMovesTheRunningBeatAtOnce() {
        touch(R.id.btn_startstop);
        long now = System.currentTimeMillis();
        click(R.id.btn_inc5, 1);
        long after = System.currentTimeMillis();
        assertEquals(6000000 / (125 * 100), Metronome.nextTickTime - Metronome.prevTickTime);
        // The change reschedules the next tick at once: it falls between the click and one 480 ms
        // beat after it (6000000 / 12500).
        assertTrue(Metronome.nextTickTime >= now && Metronome.nextTickTime <= after + 6000000 / (125 * 100));
    }

    @Test
    public void tapsSetTheirAverageTempoAndAFarGapRestarts() {
        View tap = activity.findViewById(R.id.btn_taptotempo);
        click(R.id.btn_inc5, 1);
        // four taps 498 ms apart lie behind, as if tapped before this touch
        long now = System.currentTimeMillis();
        // The newest tap comes first and 0 marks an empty slot. This touch adds a fifth gap of
        // about 498 ms, and 60000 / 498 gives 120.
        activity.tapTimes = new long[] {now - 498, now - 996, now - 1494, now - 1992, 0};
        activity.lastTapTime = now - 498;
        touch(tap, 0.5f);
        assertEquals("120 Allegro", shown());
        // over double the average: the series starts again and the tempo stays
        activity.tapTimes = new long[] {now - 1500, now - 2000, 0, 0, 0};
        activity.lastTapTime = now - 1500;
        touch(tap, 0.5f);
        assertEquals("120 Allegro", shown());
        // After the restart only this tap is kept, so slot 1 is back to 0.
        assertEquals(0, activity.tapTimes[1]);
    }
}
