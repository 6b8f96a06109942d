/*
 * Tests preset handling through the dialogs a user sees: saving under a title, the overwrite
 * confirmation, loading from a sorted submenu, deleting, the app info dialog, and settings kept
 * over a relaunch. Presets are checked as numbered files in the activity's files directory, where
 * the tempo is stored as a name and value attribute pair. screen() joins the tempo text, the
 * selected beat item and the title so one assertion covers all three.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

// オプションメニュー: プリセットの保存・読み込み・削除、アプリ情報、設定の保持
public class PresetTest extends AppTestCase {
    private void save(String title) {
        pickMenu(R.id.action_savesetting);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_title)).setText(title);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private String alert() {
        // Alerts and confirmations both show their text in the latest dialog's message view.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String preset(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // Returns null when no file exists, so a test can assert that nothing was written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private String screen() {
        return ((TextView) activity.findViewById(R.id.text_tempo)).getText() + " "
                + ((Spinner) activity.findViewById(R.id.spinner_beat)).getSelectedItem() + " "
                + ((TextView) activity.findViewById(R.id.text_title)).getText();
    }

    private Menu openLoad() {
        pickMenu(R.id.action_loadsetting);
        return optionsMenu().findItem(R.id.action_loadsetting).getSubMenu();
    }

    @Test
    public void saveWritesAPresetUnderANewOrTheSameTitle() throws Exception {
        // An empty title is refused with an alert, and no 0.xml appears.
        save("");
        assertEquals(activity.getString(R.string.alert_cannotsave_noname), alert());
        assertEquals(null, preset("0.xml"));
        save("Waltz");
        assertTrue(preset("0.xml").contains("name=\"tempo\" value=\"120\""));
        activity.findViewById(R.id.btn_inc5).performClick();
        save("Waltz");
        // Saving an existing title asks before overwriting. Cancel keeps 120 in the file; OK
        // writes 125 into the same 0.xml and makes no 1.xml.
        assertEquals(activity.getString(R.string.confirm_overwrite), alert());
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preset("0.xml").contains("name=\"tempo\" value=\"120\""));
        save("Waltz");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(preset("0.xml").contains("name=\"tempo\" value=\"125\""));
        assertEquals(null, preset("1.xml"));
    }

    @Test
    public void loadListsSavedTitlesSortedAndSetsThePickedOne() {
        openLoad();
        // With nothing saved, opening Load shows an alert instead of items.
        assertEquals(activity.getString(R.string.alert_nosavedsetting), alert());
        activity.findViewById(R.id.btn_dec5).performClick();
        activity.setBeat(3);
        save("Waltz");
        activity.findViewById(R.id.btn_inc5).performClick();
        activity.setBeat(4);
        save("Etude");
        Menu menu = openLoad();
        assertEquals(2, menu.size());
        // Etude was saved second yet comes first, so the list follows title order, not save order.
        assertEquals("Etude", menu.getItem(0).getTitle().toString());
        MenuItem waltz = menu.getItem(1);
        assertEquals("Waltz", waltz.getTitle().toString());
        ((MenuBuilder) menu).performItemAction(waltz, 0);
        idle();
        // Picking Waltz restores the tempo 115 (120 - 5), 3 beats and its title.
        assertEquals("115 3 Waltz", screen());
    }

    @Test
    public void deleteRemovesTheCurrentTitlesPreset() throws Exception {
        pickMenu(R.id.action_deletesetting);
        // Delete without a current title only alerts. With one, it removes that title's file and
        // clears presetTitle.
        assertEquals(activity.getString(R.string.alert_cannotdelete), alert());
        save("Waltz");
        pickMenu(R.id.action_deletesetting);
        assertEquals(null, preset("0.xml"));
        assertEquals("", activity.presetTitle);
    }

    @Test
    public void appInfoShowsTheManifestVersion() {
        pickMenu(R.id.menu_appinfo);
        TextView version = latestDialog().findViewById(R.id.application_version);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void settingsAreKeptWhenTheAppIsReopened() throws Exception {
        activity.findViewById(R.id.btn_inc1).performClick();
        activity.setBeat(7);
        save("Waltz");
        pickMenu(R.id.action_setsound);
        pickMenu(R.id.action_setvib);
        // The activity is torn down and launch builds a new one, so the asserts read what was
        // stored, not what stayed in memory: tempo 121, 7 beats, the title, sound off, vibration
        // on.
        controller.pause().stop().destroy();
        launch();
        assertEquals("121 7 Waltz", screen());
        assertFalse(activity.metronome.soundEnabled);
        assertTrue(activity.metronome.vibrationEnabled);
        assertFalse(optionsMenu().findItem(R.id.action_setsound).isChecked());
    }
}
