package com.evvimex.ojokolokolo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's content, makes its toolbar the action bar
 * with Up to the parent screen, hands the toolbar's colour to the screen once its views exist, and
 * tells it when its ad may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a named theme applies to a screen. */
  public static class ThemeHelper {
    /** The "material" theme applies when the screen's theme is a material one with a primary colour. */
    public boolean hasTheme(Context context, String name) {
      TypedValue value = new TypedValue();
      return "material".equals(name) && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /** The class names of the parent screens; Up returns to the first. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  /** The toolbar's background and text colours; -1 is no colour. */
  protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

  /** Called once the screen's ad may load. */
  public void onDelayedAdLoad() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (isToolbarEnabled() && toolbar != null) {
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    TypedValue primary = new TypedValue();
    int background = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1;
    onToolbarSwatchReady(background, -1);
    onDelayedAdLoad();
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  /** Ends the screen's options menu; the screen has inflated its own items. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && getParentClassNamesArray().length > 0) {
      startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
