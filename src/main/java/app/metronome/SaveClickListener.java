/*
 * Handles the save button of the save dialog: it reads the preset name typed into the text view,
 * rejects an empty name with an alert, and otherwise saves through MainActivity.savePreset. When
 * findPresetFile shows that a preset with that title already exists, a second dialog asks first,
 * and only that dialog's save button writes the preset.
 */
package app.metronome;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.gr.java_conf.jiraiya.a_tempo.MainActivity;
import jp.gr.java_conf.jiraiya.a_tempo.R;

// 「保存」ダイアログで「保存」ボタンが押されたときの処理
public class SaveClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final TextView nameView;
	public SaveClickListener(MainActivity ma, TextView v) {
		this.activity = ma;
		this.nameView = v;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// final so that the anonymous confirm listener below can capture it.
		final String name = nameView.getText().toString();
		// プリセット名が指定されていなければエラー
		if(name.length() == 0) {
			activity.showAlert(R.string.dlg_savesetting, R.string.alert_cannotsave_noname);
			return;
		}
		// 同名のプリセットが保存済みなら確認
		String existingFname = PresetStorage.findPresetFile(activity.getApplicationContext(), name);
		if(existingFname != null) {
			AlertDialog.Builder dlgb = new AlertDialog.Builder(activity);
			dlgb.setTitle(R.string.dlg_savesetting);
			dlgb.setMessage(R.string.confirm_overwrite);
			dlgb.setNegativeButton(R.string.cancel, null);
			dlgb.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.savePreset(activity, name);
				}
			});
			dlgb.create().show();
		} else {
			MainActivity.savePreset(activity, name);
		}
	}
}
