/*
 * Hosts the layout containing Fragment_one. It copies the fragment's vibrate setting into the
 * checked state of the options menu item, which the fragment reports through its Callback
 * interface.
 */
package com.obtetra.yeetbutton;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;

import com.obtetra.yeetbutton.fragment.Fragment_one;

/**
 * Hosts Fragment_one. The fragment handles the vibrate item; this activity shows its state.
 */
public class MainActivity extends FragmentActivity implements Fragment_one.Callback {
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so onVibrateClick can reach the item; before the menu exists the callback does
        // nothing.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onVibrateClick(boolean isVibrate) {
        if (menu != null) {
            menu.findItem(R.id.vibrate).setChecked(isVibrate);
        }
    }
}
