package de.selvolin.android.baumkontrolle.ui.general;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Code list editor ("Kennungslisten"): EXTRA_KEY_KENNUNGSLISTE_TYPE 0 tree species, 1 pathogens,
 * 2 measure types (EXTRA_KEY_KENNUNGSLISTE_GROUP_MODE: for tree groups). Returns RESULT_OK once an
 * entry was added.
 */
public class KennungslistenActivity extends BackPressAnimationActivity {

    private static final String[] TITLES = { "Baumarten", "Schaderreger", "Maßnahmen" };
    private static final int MENU_ADD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE", 0);
        setTitle("Kennungsliste " + TITLES[type]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            KLFragment page;
            if (type == 1) {
                page = new KLDamagerFragment();
            } else if (type == 2) {
                page = new KLMeasureFragment();
            } else {
                page = new KLTreeTypeFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Hinzufügen").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            KLFragment page = (KLFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (page.insertNewData()) {
                setResult(RESULT_OK);
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
