/*
 * Plain holder for one set of metronome settings, defaulting to 120 BPM, four beats per bar, sound
 * on, vibration off and an empty preset name.
 */
package app.metronome;

import android.content.Context;

// 設定
public class MetronomeSettings {
	public Context context;
	
	// 設定の変数
	public int bpm;						// テンポ（BPM）
	public int beatsPerBar; 		// 1小節あたりの拍数
	public Boolean soundOn;	// サウンドが有効？
	public Boolean vibrateOn;	// バイブレーションが有効？
	public String presetTitle;	// プリセット名
	
	/**
	 * コンストラクタ
	 * @param context 有効なコンテキスト
	 */
	public MetronomeSettings(Context context) {
		this.context = context;
		soundOn = true;
		vibrateOn = false;
		presetTitle = "";
		bpm = 120;
		beatsPerBar = 4;
	}

	/**
	 * These getters unbox the Boolean fields, so a field set to null makes them throw
	 * NullPointerException.
	 */
	public boolean getSoundOn() {
		return soundOn;
	}

	public boolean getVibrateOn() {
		return vibrateOn;
	}
}
