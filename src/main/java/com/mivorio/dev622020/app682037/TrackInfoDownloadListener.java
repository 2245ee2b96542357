package com.mivorio.dev622020.app682037;

// Listener that passes a loaded track info result to the owner
// Thread safety: Final class, contains only final fields
final class TrackInfoDownloadListener implements ShoutcastInfoTask.PlaybackListener {
  final Radio191016 owner;
  final AudioItem item;

  TrackInfoDownloadListener(Radio191016 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    owner.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String url, int error) {
    // Only codes -3 and -1 store the message in owner.lastBadHtml. Every other code is dropped
    // without telling the owner.
    switch (error) {
      case -3:
      case -1:
        owner.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
