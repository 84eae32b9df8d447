package com.fensario.BonusCasinos;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.web.osflow.IProto;
import com.web.osflow.WebOSPromo;

public class MainActivity extends AppCompatActivity implements IProto {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader);
        WebOSPromo.onCreate(this, this);
    }

    @Override
    public void onShowLocal() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runOnUiThread(() -> {
            Intent intent = new Intent(getApplicationContext(), PTPlayer.class);
            startActivity(intent);
        });
    }

    @Override
    public void onShowBrowser() {
        finish();
    }
}
