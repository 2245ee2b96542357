/*
 * Builds the launcher list from class names in a string array and titles each entry from its
 * manifest label or from a string resource. On a tap it either starts the activity or calls
 * runIntent on a fresh instance by reflection. Entries and titles are two parallel lists filled
 * together, so one list position indexes both.
 */
package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher ("activity 000"): lists the entries of R.array.activity_000_classes by title and
 * opens the one tapped. A screen opens as an activity, titled by its label; any other entry (a
 * store link) is titled by its string ClassName_title and runs its runIntent(Context).
 */
public class HomeActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final List<Class<?>> entries = new ArrayList<>();
    List<CharSequence> titles = new ArrayList<>();
    for (String name : getResources().getStringArray(R.array.activity_000_classes)) {
      try {
        Class<?> entry = Class.forName(name);
        // The launcher itself may be in the array, and listing it would only reopen this screen.
        if (entry == getClass()) {
          continue;
        }
        if (Activity.class.isAssignableFrom(entry)) {
          // getActivityInfo throws NameNotFoundException for an activity the manifest does not
          // declare, and that entry is then skipped.
          titles.add(getPackageManager().getActivityInfo(new ComponentName(this, entry), 0).loadLabel(getPackageManager()));
        } else {
          // Any class reaching this branch needs a string named after its simple name plus
          // "_title". Only unknown classes and undeclared activities are skipped.
          titles.add(getString(getResources().getIdentifier(entry.getSimpleName() + "_title", "string", getPackageName())));
        }
        // Added only after its title, so a failure leaves neither list longer than the other.
        entries.add(entry);
      } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
        // not in this build
      }
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
    setContentView(list);
  }

  private void open(Class<?> entry) {
    if (Activity.class.isAssignableFrom(entry)) {
      startActivity(new Intent(this, entry));
      return;
    }
    try {
      // The class needs a public no-argument constructor and a public runIntent(Context). Any
      // reflective failure, including an exception thrown inside runIntent, surfaces as
      // IllegalStateException.
      entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
