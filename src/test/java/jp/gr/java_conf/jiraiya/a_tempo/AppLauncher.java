package jp.gr.java_conf.jiraiya.a_tempo;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

// テスト用: ランチャーと同じく、マニフェストのランチャー項目からアプリを起動する
public final class AppLauncher {
    private AppLauncher() {
    }

    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> start = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(start, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
