/*
 * A plain mutable value for one track, passed between screens and AudioService as a Parcelable.
 * Identity is decided by isSameAs on uri and type only, so a rebuilt item for the same track still
 * matches. The type decides how the service opens the track: assets come from the playlist's
 * folder. It also decides whether the track may be cached and whether its address is shown.
 */
package com.mivorio.dev622020.app682037;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. The uri is a stream or file address, a local path, or for an
 * asset a name relative to the playlist's folder; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The track-type tokens of the RadioNNNNNN_track_types arrays map to
	 * these: "live" a live stream, "url" a remote file, "asset" a file in the APK assets, "file" a
	 * local path. NONE is only the type of {@link #empty()}.
	 */
	public enum Type
	{
		NONE,
		LIVE_STREAM,
		REMOTE_FILE,
		ASSET,
		LOCAL_FILE;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * The type for a track-type token, case-insensitive. An unknown or missing token counts as
		 * "url", a remote file.
		 */
		static Type fromToken(String token)
		{
			// Trimmed and lower-cased with Locale.ROOT, so " Live " maps to LIVE_STREAM whatever
			// the device language. A null token falls to the default, REMOTE_FILE.
			String name = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
			switch (name)
			{
				case "live":
					return LIVE_STREAM;
				case "asset":
					return ASSET;
				case "file":
					return LOCAL_FILE;
				default:
					return REMOTE_FILE;
			}
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order writeToParcel wrote them. The type follows as its enum
			// name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is never the same as a real track. */
	public static AudioItem empty()
	{
		// The null uri makes isSameAs false against anything, including another empty().
		return new AudioItem(null, "", "", Type.NONE);
	}

	/** Null-safe: false when either item is null. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameAs(b);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** Only remote files can be downloaded into the audio cache. */
	public boolean isDownloadable()
	{
		return type == Type.REMOTE_FILE;
	}

	/** Whether the uri is a web address worth adding to a shared text. */
	public boolean showsUrl()
	{
		return type == Type.LIVE_STREAM || type == Type.REMOTE_FILE;
	}

	/** Same track: same type and same (non-null) uri. Titles may differ after a new expansion. */
	public boolean isSameAs(AudioItem other)
	{
		// A null uri on this side gives false; a null other.uri fails equals.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes as its name, so it must be non-null here, or name() throws.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
