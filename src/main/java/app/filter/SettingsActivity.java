/*
 * Abstract activity base for settings screens: onCreate loads the preference layout, places the
 * subclass's fragment into the fragment container, and installs the toolbar as the action bar with
 * an up indicator. Subclasses supply the fragment through createPreferenceFragment and decide what
 * pressing the home item does through onHomePressed.
 */
package app.filter;

import app.MainBroadcastActivity;
import app.DrawableIds;
import app.ViewIds;
import app.MenuIds;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Base class for preference screens.
 */
public abstract class SettingsActivity extends MainBroadcastActivity
{


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(MenuIds.preferenceLayout);

		// The layout must be set before this so the fragment container view exists to receive the
		// subclass's fragment.
		getFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, createPreferenceFragment()).commit();

		Toolbar toolbar = (Toolbar) findViewById(app.ViewIds.toolbar);
		// The toolbar has to be installed as the action bar first, since the next two calls
		// configure it through getSupportActionBar.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeIndicator);
	}

    /**
     * Create preference fragment to be included.
     * @return The preference fragment.
     */
    public abstract PreferenceFragment createPreferenceFragment();

    /* *****************************************
     * Action bar handling
     *******************************************/
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        // Only the home item is consumed here and handed to the subclass; any other item falls
        // through to the parent handler.
        if (id == android.R.id.home)
        {
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Command to be executed when home menu item is pressed.
     */
    public abstract void onHomePressed();
}
