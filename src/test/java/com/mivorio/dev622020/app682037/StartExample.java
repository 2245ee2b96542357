/*
 * Starts one activity under Robolectric with native graphics, then lays its window out at 480 by
 * 800. It writes the drawing as a PNG and prints every visible non-empty text, depth first. The
 * activity comes from the start.activity property, or, when that is unset or empty, from the first
 * launcher activity the package manager resolves for this package.
 */
package com.mivorio.dev622020.app682037;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and no more (AppHost binds and runs the app's services). Starts the activity the manifest marks
 * MAIN/LAUNCHER (or the class named by -Dstart.activity), draws it to target/start.png and prints
 * the texts it shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  @Test
  public void start() throws Exception {
    String name = System.getProperty("start.activity");
    if (name == null || name.isEmpty()) {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      // Takes the first resolved activity; if the package declares none, get(0) throws.
      ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
      name = launcher.activityInfo.name;
    }
    Activity activity;
    // The stations' streams and playlists are served by the Shoutcast stand-in.
    try (ShoutcastStandIn shoutcast = new ShoutcastStandIn(18000)) {
      shoutcast.setAudio(ShoutcastStandIn.silentMp3Frame());
      AppHost host = new AppHost();
      activity = host.start(Class.forName(name).asSubclass(Activity.class)).get();
    }
    View root = activity.getWindow().getDecorView();
    // Measuring and laying out the decor view by hand gives it the same 480 by 800 size as the
    // bitmap it is drawn into.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Started " + name + "; drawn to " + png.getPath());
    printTexts(root);
  }

  private static void printTexts(View view) {
    // A hidden view ends the walk for its whole subtree, so texts inside a gone or invisible group
    // are never printed.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
