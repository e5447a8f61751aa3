/*
 * Shows the titles of the audio screens in a plain list and starts the screen whose row is tapped.
 * SCREENS and TITLES are parallel arrays, so the title at a position belongs to the screen class
 * at the same position.
 */
package com.evvimex.ojokolokolo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: it lists the audio screens by title and opens the one tapped. */
public class StartActivity extends Activity {
  /**
   * Both arrays must keep the same length and order; row i starts SCREENS[i], so a title moved out
   * of place opens the wrong screen.
   */
  static final Class<?>[] SCREENS = {Audio481990.class, Audio481962.class, Audio481983.class, Audio481994.class, Audio485438.class, Audio485440.class, Audio485441.class, Audio485447.class, Audio487750.class, Audio487758.class, Audio481948.class, Audio481988.class, Audio488960.class};
  static final int[] TITLES = {R.string.Audio481990_activity_title, R.string.Audio481962_activity_title, R.string.Audio481983_activity_title, R.string.Audio481994_activity_title, R.string.Audio485438_activity_title, R.string.Audio485440_activity_title, R.string.Audio485441_activity_title, R.string.Audio485447_activity_title, R.string.Audio487750_activity_title, R.string.Audio487758_activity_title, R.string.Audio481948_activity_title, R.string.Audio481988_activity_title, R.string.Audio488960_activity_title};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] titles = new String[TITLES.length];
    // The titles are resolved once, when the screen is created.
    for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly because the adapter holds the titles in the same
        // order.
        startActivity(new Intent(StartActivity.this, SCREENS[position]));
      }
    });
    setContentView(list);
  }
}
