/*
 * Turns the downloadFileUriPath extra into a view intent typed as an Android package archive so
 * the installer opens, then finishes at once; the new-task flag starts that launch in a new task.
 */
package com.ixderio.haifu.haifu.application.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(getIntent().getStringExtra("downloadFileUriPath")),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
