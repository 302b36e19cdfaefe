package com.ixlevia.photostudio.visual.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The step after a sticker is chosen. It is started with FLAG_ACTIVITY_FORWARD_RESULT, so its
 * result goes to the screen that asked for a sticker: the chosen sticker ("id", "packId" and the
 * caller's extras) is handed back there, where it is placed and edited.
 */
public class EditorStickersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtras(getIntent());
        setResult(RESULT_OK, data);
        finish();
    }
}
