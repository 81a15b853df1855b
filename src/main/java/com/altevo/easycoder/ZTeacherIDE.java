/*
 * An IDE screen built on IDECreateCodeActivity that hides the top banner ad, detaches the ad
 * listener, and sets executionMode to "teach". Its first tap on infoText empties the editor
 * through JavaScript.
 */
package com.altevo.easycoder;

import android.os.Bundle;
import android.view.View;

public class ZTeacherIDE extends IDECreateCodeActivity {

    boolean initial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide ad for teacher
        View adLayout = findViewById(R.id.topBanner);
        adLayout.setVisibility(View.GONE);
        mAdView.setAdListener(null);

        infoText.setOnClickListener(view -> {
            // The initial flag makes only the first tap clear the editor, and later taps do
            // nothing.
            if (initial) {
                myWebView.loadUrl("javascript:editor.session.setValue(\"\\n\");");
                infoText.setText("Python Program");
                initial = false;
            }
        });

        executionMode = "teach";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
