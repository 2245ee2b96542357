package com.mivorio.dev622020.app682037;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher ("activity 000"): lists the screens of R.array.activity_000_classes by title and
 * opens the one tapped.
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
        if (entry == getClass() || !Activity.class.isAssignableFrom(entry)) {
          continue;
        }
        titles.add(getPackageManager().getActivityInfo(new ComponentName(this, entry), 0).loadLabel(getPackageManager()));
        entries.add(entry);
      } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
        // not in this build
      }
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener((parent, view, position, id) ->
        startActivity(new Intent(this, entries.get(position))));
    setContentView(list);
  }
}
