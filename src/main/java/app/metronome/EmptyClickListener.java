/*
 * Dialog click listener whose handler does nothing, for buttons that need a listener but no
 * action.
 */
package app.metronome;

import android.content.DialogInterface;

import jp.gr.java_conf.jiraiya.a_tempo.MainActivity;

// 何もしないダイアログリスナ
public class EmptyClickListener implements DialogInterface.OnClickListener {
	public EmptyClickListener(MainActivity ma){
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 何もしない
	}
}
