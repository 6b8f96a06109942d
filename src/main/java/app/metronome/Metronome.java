package app.metronome;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Vibrator;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Beat interval in ms is 6000000 / (bpm * noteScale); with 120 and 100 that is 6000000 / 12000 =
 * 500 ms.
 */
public class Metronome {  // テンポキーパー

	// メトロノームの状態を管理
	public Context context;		// 有効なコンテキスト
	public int bpm = 120;			// BPM
	public int noteScale = 100;	// 音符の基準サイズ  bpmと掛け合わせた値がテンポとして使用される
	public int beatsPerBar = 4; 	// 1小節あたりの拍数
	public int beatIndex = 0;		// 1小節中の拍のインデックス 0..(beatsPerBar-1)
	public int tickCount = -1;		// 直前に発生したティックの数
	public boolean running; 		// 動作中？
	public boolean soundEnabled;	// サウンドが有効？
	public boolean vibrationEnabled;  // バイブレーションが有効？
	
	// タイミングにかかわるデータ
	public Timer timer = null;				// タイマーインスタンス
	public static long prevTickTime; 	// 前回のティックの発生時刻
	public static long nextTickTime;  	// 次回のティックの発生時刻
	public TickSounds sounds; 				// 音リソース
	public VibrationContext vibration;
		
	// コンストラクタ
	public Metronome(Context context) {
		this.context = context;
		sounds = new TickSounds(context);
		vibration = new VibrationContext(context);
		prevTickTime = nextTickTime = 0;
		running = false;
		soundEnabled = true;
		vibrationEnabled = false;
	}

	// タイマーの作成
	public final void scheduleTick() {
		// 新しいタイマーを作り、目標となる時刻を設定する
		timer = new Timer();
		// Each timer runs one task and is replaced every tick. A date already past, such as the
		// initial 0, makes the task run at once.
		TickTask task = new TickTask(); 
		Date d = new Date();
		d.setTime(nextTickTime);
		timer.schedule(task, d);
		running = true;
	}
	
	// タイマーを破棄する
	public void stopTimer() {
		running = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	// 内部タイマー
	// TimerTask派生クラス
	public final class TickTask extends TimerTask {
		public void run() {
			synchronized (Metronome.this) {
				if (running) {
					// 一拍進める
					beatIndex += 1;
					if(beatIndex >= beatsPerBar)
						beatIndex = 0;
					// Starts at -1, so the first tick makes it 0.
					tickCount += 1;
					// 次のティックの時刻を算出する
					prevTickTime = nextTickTime;
					// Each tick is scheduled from the previous target time, not from the current
					// time.
					nextTickTime = prevTickTime + 6000000 / (bpm * noteScale);
					// ティックの音を鳴らす		
					playTick();
					// タイマーを再スケジュール
					if (timer != null) timer.cancel();
					scheduleTick();
				}
			}
		}
	}
	
	// テンポを設定する
	public final void setTempo(int bpm, int nscale) {
		synchronized(this) {
			if(timer != null) {
				// 次にリズムを鳴らす時点を今からやりなおす。
				// 現在、次のリズムの発生に向けたタイミングの途中にある。
				// 次にタイマーから通知を受ける時刻を、いまの進行状況を保ちつつ
				// 新しいテンポに合わせて調整する
				long end = nextTickTime;
				long p1 = prevTickTime;
				// 現在時刻直前の拍の位置を算出する。
				long now = (new Date()).getTime();
				// Clamping keeps p within 0..1, so the next tick never lands before now or beyond
				// one full new interval.
				if(now < p1) now = p1;
				if(now >= end) now = end;
				// 拍の経過時間を算出する
				float p = (float)(now - p1)/(end - p1);
				// 次の拍の発生時刻を算出する
				stopTimer();
				// Keeps the fraction of the beat already elapsed. Halfway through (p = 0.5) with a
				// new r of 400 ms, the next tick comes 200 ms from now.
				int r = 6000000/(bpm * nscale);
				nextTickTime = now + (long)(r * (1 - p));
				prevTickTime = nextTickTime - r;
				// タイマーを再設定する
				scheduleTick();
			}
			// With no timer running, the new tempo is only stored and takes effect on the next start.
			// Stored under the lock, so a tick that the new timer fires at once reads the new tempo.
			this.bpm = bpm;
			noteScale = nscale;
		}
	}
	
	// ティックの音を鳴らす
	public final void playTick() {
        if(context == null) return;
		if(beatsPerBar > 0 && beatIndex == 0) {
			// 最初の拍は強め
			if(soundEnabled) {
				AudioTrack barTrack = sounds.barTrack;
				if(barTrack != null) {
					// For a static track, reloadStaticData rewinds to the start, so each tick
					// replays the whole sample even if the last one is still playing.
					barTrack.stop();
					sounds.barTrack.reloadStaticData();
					sounds.barTrack.play();
				}
			}
			// The bar accent vibrates 100 ms; other beats vibrate 50 ms.
			if(vibrationEnabled) {
				((Vibrator) vibration.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);
			}
		} else {
			if(soundEnabled) {
				if(sounds.beatTrack != null) {
					sounds.beatTrack.stop();
					sounds.beatTrack.reloadStaticData();
					sounds.beatTrack.play();
				}
			}
			if(vibrationEnabled) {
				((Vibrator) vibration.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
			}
		}
	}
}
