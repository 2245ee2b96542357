/*
 * Holds the setup shared by the station screens. onCreate lets the subclass set its layout and
 * then installs the toolbar as the action bar. onPostCreate runs after the subclass's onCreate has
 * built its views and passes the toolbar's colour to onToolbarSwatchReady. The options menu adds
 * Preferences, and Up finds the parent screen through ActivityNavigationHelper, which reads
 * getParentClassNamesArray.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the screen's content, its toolbar and title, colours the
 * controls from the toolbar, offers Preferences in the options menu and goes Up to the parent
 * screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Fully qualified class names, tried in order, that Up navigation may return to.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Called once the toolbar is set up: swatchColor is the toolbar's background colour, textColor
   * its text colour; either is -1 when unknown (the screen then takes the toolbar theme's).
   */
  protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

  /**
   * Sets the screen's layout; called by onCreate before anything is looked up.
   */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before findViewById, which can only see views of the layout set here.
    setContentView();
    // With the toolbar disabled, or no R.id.toolbar in the layout, the screen keeps whatever
    // action bar its theme gives.
    Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      // getSupportActionBar is non-null here because setSupportActionBar just ran. The Up arrow
      // shows only when the subclass says a parent is reachable.
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The screen's onCreate has inflated its controls by now, so the colours reach them.
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    Drawable background = toolbar != null ? toolbar.getBackground() : null;
    // Only a plain ColorDrawable background yields a colour; a gradient, an image or a missing
    // toolbar gives -1. The text colour is always passed as -1.
    onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
  }

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    // Without an action bar the title goes to the activity itself.
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      setTitle(titleResId);
    }
  }

  /**
   * Adds the base screen's items after the screen's own. The screens pass false for the flag,
   * since they add their own share item; the base adds none either way.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareItem) {
    // CATEGORY_SECONDARY orders Preferences after the screen's own items that use normal
    // categories.
    menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.preferences) {
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    }
    // android.R.id.home is the Up arrow turned on by setDisplayHomeAsUpEnabled.
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = ActivityNavigationHelper.findParent(this);
      if (parent != null) {
        // CLEAR_TOP closes the screens above an existing instance of the parent instead of
        // stacking a new one on them, and finish removes this screen as well.
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
      }
    }
    // With no reachable parent, Up falls back to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Tells whether a screen's parent (the first class of its getParentClassNamesArray() that
   * exists as an Activity) can be navigated to.
   */
  public static class ActivityNavigationHelper {
    /**
     * The theme argument is not used; reachability depends only on findParent.
     */
    public boolean isReachable(MivorioActivity activity, String theme) {
      return findParent(activity) != null;
    }

    static Class<?> findParent(MivorioActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
        try {
          Class<?> parent = Class.forName(name);
          // Classes that are not activities, and the screen's own class, are passed over, so a
          // screen never goes Up to itself.
          if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
            return parent;
          }
        } catch (ClassNotFoundException e) {
          // not part of this build: try the next one
        }
      }
      return null;
    }
  }
}
