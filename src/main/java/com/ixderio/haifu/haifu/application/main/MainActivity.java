/*
 * Launcher without a screen: on creation it only starts the download service, then finishes itself
 * at once.
 */
package com.ixderio.haifu.haifu.application.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixderio.haifu.haifu.base.service.DownloadService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, DownloadService.class));
        finish();
    }
}
