package com.mivorio.dev622020.app682037;

public class AudioService extends android.app.Service { public enum PlaybackState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
