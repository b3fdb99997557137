package com.privarix.sr.tmpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The as-app's only screen: asks the app's RunRuleActivity to run this package's rule, then closes. */
public class Open extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            startActivityForResult(new Intent().setClassName("com.privarix.app",
                "com.privarix.app.shortcuts.RunRuleActivity").putExtra("rule", "as-app"), 1);
        } catch (Exception e) {
            // The app is not installed: nothing to run.
        }
        finish();
    }
}
