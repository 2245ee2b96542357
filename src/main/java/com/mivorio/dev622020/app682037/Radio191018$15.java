package com.mivorio.dev622020.app682037;

/**
 * Forwards stream info for the item to the activity. Codes other than -1 and -3 leave any earlier
 * streamInfoError unchanged.
 */
final class Radio191018$15 implements StreamInfoTask.Listener {
    final Radio191018 activity;
    final AudioItem item;

    Radio191018$15(Radio191018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showStreamInfo(item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the codes -1 and -3 keep their message.
        switch (code) {
            case -3:
            case -1:
                {
                    activity.streamInfoError = message;
                    break;
                }
            default:
                break;
        }
    }
}
