package com.callato.android;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopWebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherLoadsTopMenuAndOpensAccountOnFirstRun() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TopWebViewActivity.class.getName(), launch.getComponent().getClassName());

        TopWebViewActivity top = Robolectric.buildActivity(TopWebViewActivity.class, launch).setup().get();

        WebView webView = top.findViewById(R.id.webViewTop);
        assertEquals("http://backend.example/sp/top-menu?sid=3496&uid=" + SharedData.getUUID(app),
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent account = shadowOf(top).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("3496", account.getStringExtra("shopId"));
    }
}
