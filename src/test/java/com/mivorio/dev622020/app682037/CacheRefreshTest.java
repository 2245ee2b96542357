package com.mivorio.dev622020.app682037;

import java.util.Arrays;
import java.util.Collection;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen binds the audio cache beside the player and, once both are connected, its
 * CacheRefreshTask brings the cache records in line with what plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheRefreshTest {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Radio191003.class},
        {Radio191004.class},
        {Radio191005.class},
        {Radio191006.class},
        {Radio191007.class},
        {Radio191008.class},
        {Radio191009.class},
        {Radio191010.class},
        {Radio191011.class},
        {Radio191012.class},
        {Radio191013.class},
        {Radio191014.class},
        {Radio191015.class},
        {Radio191016.class},
        {Radio191017.class},
        {Radio191018.class},
        {Radio191019.class},
        {Radio191020.class},
        {Radio191021.class},
    });
  }

  private final Class<? extends Activity> screenClass;
  private ShoutcastStandIn shoutcast;

  public CacheRefreshTest(Class<? extends Activity> screenClass) {
    this.screenClass = screenClass;
  }

  @Before
  public void startServer() throws Exception {
    shoutcast = new ShoutcastStandIn(18000);
    shoutcast.setAudio(ShoutcastStandIn.silentMp3Frame());
  }

  @After
  public void stopServer() {
    shoutcast.close();
  }

  @Test
  public void cachedTrackStateFollowsPlayback() {
    AppHost host = new AppHost();
    ActivityController<? extends Activity> controller = host.start(screenClass);
    RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
    host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    int file = 0;
    while (!adapter.getItem(file).isDownloadable()) {
      file++;
    }
    String uri = adapter.getItem(file).uri;
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 4000);
    recycler.findViewHolderForAdapterPosition(file).itemView.performClick();
    host.await(() -> host.audioService.isPlaying() && !host.audioService.isStopped());

    controller.pause().stop();
    controller.restart().start().resume();
    host.await(() -> host.cacheService.getStatus(uri) == CacheItem.CacheState.STREAMING);

    host.audioService.onStartCommand(new android.content.Intent(host.audioService.getPauseAction()), 0, 1);
    controller.pause().stop();
    controller.restart().start().resume();
    host.await(() -> host.cacheService.getStatus(uri) == CacheItem.CacheState.PAUSED);
  }
}
