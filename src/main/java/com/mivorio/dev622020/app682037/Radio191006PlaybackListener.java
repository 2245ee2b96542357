/*
 * Forwards ShoutcastInfoTask playback callbacks to the Radio191006 activity. A loaded result is
 * shown as track info for the stored item.
 */
package com.mivorio.dev622020.app682037;

final class Radio191006PlaybackListener implements ShoutcastInfoTask.PlaybackListener {
  final AudioItem item;
  final Radio191006 radio;

  Radio191006PlaybackListener(Radio191006 arg1, AudioItem arg2) {
    super();
    this.radio = arg1;
    this.item = arg2;
  }

  @Override
  public final void onLoaded( LoadResult result) {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError( String html, int error) {
    // For error codes -3 and -1 the returned HTML is kept in lastBadHtml; all other codes are
    // ignored.
    switch (error) {
      case -3:
      case -1: {
        this.radio.lastBadHtml = html;
        break;
      }
      default:
        break;
    }
  }
}
