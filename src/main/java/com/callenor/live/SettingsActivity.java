package com.callenor.live;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The app's settings under the toolbar: streamOnLaunch, which MainActivity reads when the page
 * hands it the user. Each change is saved at once.
 */
public class SettingsActivity extends BaseActivity {
    AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar();

        settings = new AppSettings();

        CheckBox streamOnLaunch = (CheckBox) findViewById(R.id.streamOnLaunch);
        streamOnLaunch.setChecked(settings.streamOnLaunch);
        streamOnLaunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.streamOnLaunch = isChecked;
                settings.save();
            }
        });
    }
}
