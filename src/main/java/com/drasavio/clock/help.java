/*
 * Shows a title-less screen whose WebView loads the address passed in the launching intent's "URL"
 * extra.
 */
package com.drasavio.clock;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

public class help extends Activity {
    private static final String TAG3 = "MyActivity3";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help);

        Bundle extras = getIntent().getExtras();


        String url = extras.getString("URL");
        Log.v(TAG3, "url " + url);

        WebView wv = findViewById(R.id.help1);

        wv.loadUrl(url);

    }



}
