// Stand-in for the local game's screen (a game engine's activity): a plain green table that
// fills the screen. No game is written.
package com.fensario.BonusCasinos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class PTPlayer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View table = new View(this);
        table.setBackgroundColor(0xFF0B6623);
        setContentView(table);
    }
}
