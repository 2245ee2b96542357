/*
 * Holds a station's ordered tracks with a current index and moves through them under the repeat
 * and shuffle rules. The nested PlaylistExpander gathers tracks from resource arrays, fetching
 * remote .pls/.m3u lists on a worker thread, and builds the Playlist. PlaylistLoader writes a
 * Playlist as JSON to the app's files dir and reads it back. The metadata fields travel between
 * all three by reflection (metadataFields, copyField and the JSON keys), so Playlist and
 * PlaylistExpander must declare the same public String fields.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A station's list of tracks and the position in it.
 *
 * <p>Naming: a screen seeds its builder with the path "RadioNNNNNN/radio_playlist_682037_622020_NNNNNN".
 * The built playlist's {@link #name} and {@link #folder} are that whole path, and its {@link #id} is
 * the last segment ("radio_playlist_682037_622020_NNNNNN"). Assets are opened as
 * {@code folder + "/" + item.uri}, so a station's asset files live in
 * {@code assets/RadioNNNNNN/radio_playlist_682037_622020_NNNNNN/}. The playlist manager rebuilds
 * the list with {@code new PlaylistExpander(playlist.id, playlist.name)}, and such an expander
 * gives folder = name, so the expanded list keeps id and folder, and with them
 * {@link #isSamePlaylist(Playlist)}.
 *
 * <p>Track-type tokens (R.array.RadioNNNNNN_track_types, case-insensitive): "live", "url",
 * "asset", "file" (see {@link AudioItem.Type}; unknown tokens count as "url"), and "playlist", a
 * remote .pls or .m3u list that the manager-side expander fetches and replaces by the streams it
 * names, as live items.
 *
 * <p>Moving: {@link #advance(AdvanceReason)} and {@link #previous()} follow {@link #shuffleMode}
 * and {@link #repeatMode}. ONE_TRACK repeats the current track only when the player advances by
 * itself (a track ended); a MANUAL advance moves on as with OFF. ALL_TRACKS wraps around at both
 * ends; OFF stops there (the index stays and the call returns false). SHUFFLE walks a random order
 * of all tracks that starts at the current track, so every track plays once before ALL_TRACKS
 * begins a new order.
 */
public class Playlist
{
	public enum ExpansionMode
	{
		AUTOMATIC
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/** Why the player moves on: MANUAL is the user's next, TRACK_ENDED the end of a track. */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * Compared after trimming and lower-casing, so " Playlist " also counts as the token.
	 */
	private static final String PLAYLIST_TOKEN = "playlist";

	public String id;
	public String name;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Metadata the playlist managers carry through an expansion.
	public String sourceType;
	public String resourceType;
	public String fileName;
	public String cacheKey;
	public String description;
	public String category;
	public String author;
	public String copyright;
	public String imageUrl;
	public String createdAt;
	public String source;
	public String type;
	public String artwork;
	public String link;
	public String creator;
	public String image;
	public String annotation;
	public String info;
	public String url;
	public String version;
	public String updatedAt;
	public String maxAgeMillis;
	public String shuffleLength;
	public String loopbackLength;
	public String maxFiles;
	public String created;
	public String maxAge;
	public String modified;
	public String expires;
	public String imageUri;
	public String defaultArtist;
	public String defaultGenre;
	public String defaultAlbum;
	public String defaultImage;
	public String mediaType;
	public String title;
	public String subtitle;
	public String origin;
	public String options;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track; advance and previous then begin at the first track.
	 */
	private int currentIndex = -1;
	/**
	 * Null until shuffling first needs it. It is a permutation of 0..size-1 whose entry at
	 * shufflePosition is expected to be currentIndex.
	 */
	private int[] shuffleOrder;
	private int shufflePosition;
	/**
	 * One generator shared by every shuffle of this playlist.
	 */
	private final Random random = new Random();

	Playlist(String id, String name, String folder, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.folder = folder;
		// Copies the list, so later additions to the expander's list stay out of this playlist.
		this.items = new ArrayList<AudioItem>(items);
	}

	/** Called before playlists are compared; nothing needs preparing. */
	public static void prepare()
	{
	}

	/**
	 * True when the track list names a remote playlist ("playlist" type with a file address), so
	 * it has to be expanded by the playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Walks the two arrays in parallel up to the shorter one. A blank address keeps a playlist
		// entry from counting.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (isPlaylistToken(types[i]) && files[i] != null && files[i].trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistToken(String token)
	{
		return token != null && PLAYLIST_TOKEN.equals(token.trim().toLowerCase(Locale.ROOT));
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		// An out-of-range index, including -1, gives null instead of an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// The index is not checked, so any value is accepted. An invalid one makes getCurrentItem
		// null and lets the next advance or previous start from the beginning. A valid one makes
		// the next shuffle step start a new order from it.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// Always false while there is no current track.
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.areSame(items.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		if (uri != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				// Needs an exact uri match; a null uri, or no match, gives -1.
				if (uri.equals(items.get(i).uri))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/** Same source: same id and folder. False for null. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Tracks are not compared here, so an expanded or reloaded list with other tracks still
		// counts as the same playlist.
		return other != null && equal(id, other.id) && equal(folder, other.folder);
	}

	/** Same list: this very playlist, or one from the same source with the same tracks in order. */
	public boolean matches(Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		// Items are compared pairwise in order, so the same tracks in another order do not match.
		if (!isSamePlaylist(other) || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track (see the class comment for the rules). Without a current track it
	 * goes to the first one. Returns false when there is no next track: the list is empty, or its
	 * end is reached with repeat OFF (or ONE_TRACK on a MANUAL advance); the index is then unchanged.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (!isValidIndex(currentIndex))
		{
			// start() picks the first track, or the first track of a fresh shuffle order.
			return start();
		}
		// Example: with repeat ONE_TRACK, when a track ends the index stays and true is returned,
		// so the player plays the same track again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
		{
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			ensureShuffleOrder();
			// Example: the order [2,0,1] at position 1 moves to position 2, and with it to track
			// 1.
			if (shufflePosition + 1 < shuffleOrder.length)
			{
				shufflePosition++;
			}
			else if (repeatMode == RepeatMode.ALL_TRACKS)
			{
				// A new round; it does not begin with the track just played.
				int last = currentIndex;
				shuffleOrder = newShuffleOrder(-1);
				// Example with three tracks: the last played is 2 and the new order is [2,0,1].
				// Position 0 is swapped with position 1 or 2, so the round starts with track 0 or
				// 1. A single track has nothing to swap with and simply repeats.
				if (shuffleOrder.length > 1 && shuffleOrder[0] == last)
				{
					swap(shuffleOrder, 0, 1 + random.nextInt(shuffleOrder.length - 1));
				}
				shufflePosition = 0;
			}
			else
			{
				return false;
			}
			currentIndex = shuffleOrder[shufflePosition];
			return true;
		}
		// Sequential example with three tracks at index 2: with OFF the call returns false and
		// stays at 2; with ALL_TRACKS it goes to 0.
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Moves back one track, in shuffle order when shuffling. Wraps to the end with ALL_TRACKS;
	 * otherwise returns false at the start and keeps the index. Without a current track it goes to
	 * the first one.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (!isValidIndex(currentIndex))
		{
			return start();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			ensureShuffleOrder();
			// Steps back through the same order. At position 0 with ALL_TRACKS it jumps to the
			// order's last entry rather than drawing a new order.
			if (shufflePosition > 0)
			{
				shufflePosition--;
			}
			else if (repeatMode == RepeatMode.ALL_TRACKS)
			{
				shufflePosition = shuffleOrder.length - 1;
			}
			else
			{
				return false;
			}
			currentIndex = shuffleOrder[shufflePosition];
			return true;
		}
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = items.size() - 1;
		}
		else
		{
			return false;
		}
		return true;
	}

	private boolean start()
	{
		// Gives a random first track when shuffling and index 0 otherwise. Callers have already
		// checked that the list is not empty, so shuffleOrder[0] exists.
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			shuffleOrder = newShuffleOrder(-1);
			shufflePosition = 0;
			currentIndex = shuffleOrder[0];
		}
		else
		{
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Keeps the shuffle order while it still fits: same size and the current track where the order
	 * left it. After a jump (setCurrentIndex) or a change of the list a new order starts at the
	 * current track.
	 */
	private void ensureShuffleOrder()
	{
		// The length check comes first, so shuffleOrder[shufflePosition] is read only while the
		// position lies inside the array. Example: five tracks, the order [4,1,0,3,2] at position
		// 1 (track 1), then setCurrentIndex(3). Entry 1 is no longer the current track, so a new
		// order starting with 3 is made.
		if (shuffleOrder == null || shuffleOrder.length != items.size() || shuffleOrder[shufflePosition] != currentIndex)
		{
			shuffleOrder = newShuffleOrder(currentIndex);
			shufflePosition = 0;
		}
	}

	private int[] newShuffleOrder(int first)
	{
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		// A Fisher-Yates shuffle: each position, going from the end, swaps with a random position
		// at or before it, so every order is equally likely.
		for (int i = order.length - 1; i > 0; i--)
		{
			swap(order, i, random.nextInt(i + 1));
		}
		// -1 skips this step. Otherwise the wanted track is swapped to the front, so the walk
		// begins at the track already playing.
		if (first >= 0)
		{
			for (int i = 0; i < order.length; i++)
			{
				if (order[i] == first)
				{
					swap(order, 0, i);
					break;
				}
			}
		}
		return order;
	}

	private static void swap(int[] a, int i, int j)
	{
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	private static boolean equal(String a, String b)
	{
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist. Screen side: {@code new PlaylistExpander(context)}, set {@link #path},
	 * {@link #addTracks} from the four resource arrays, {@link #build()}. Manager side:
	 * {@code new PlaylistExpander(id, name)}, copy the metadata, {@link #expand} the four arrays
	 * (fetching "playlist" entries over HTTP) on a worker thread, {@link #build()}; another thread
	 * may {@link #cancel()} meanwhile.
	 */
	public static class PlaylistExpander
	{
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		/**
		 * Used for both the connect timeout and the read timeout of each fetched playlist, in
		 * milliseconds.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * When set, build takes the id, name and folder from it instead of the constructor's
		 * values.
		 */
		public String path;
		public String ownerClassName;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		/**
		 * Copied to the built playlist unless null; a null keeps the playlist's own default.
		 */
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public String sourceType;
		public String resourceType;
		public String fileName;
		public String cacheKey;
		public String description;
		public String category;
		public String author;
		public String copyright;
		public String imageUrl;
		public String createdAt;
		public String source;
		public String type;
		public String artwork;
		public String link;
		public String creator;
		public String image;
		public String annotation;
		public String info;
		public String url;
		public String version;
		public String updatedAt;
		public String maxAgeMillis;
		public String shuffleLength;
		public String loopbackLength;
		public String maxFiles;
		public String created;
		public String maxAge;
		public String modified;
		public String expires;
		public String imageUri;
		public String defaultArtist;
		public String defaultGenre;
		public String defaultAlbum;
		public String defaultImage;
		public String mediaType;
		public String title;
		public String subtitle;
		public String origin;
		public String options;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Read by the worker thread and set by whichever thread cancels, hence atomic. phase,
		 * failed and connection are volatile for the same reason.
		 */
		private final AtomicBoolean cancelled = new AtomicBoolean();
		private volatile int phase = PENDING;
		private volatile boolean failed;
		/**
		 * The connection of the fetch in progress, kept so that cancel() on another thread can
		 * disconnect it. It is null between fetches.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
			// Leaves no id or name, so a builder made this way needs path set before build.
			this(null, null);
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four parallel resource arrays as they are ("playlist" entries are left out). */
		public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types)
		{
			Resources res = context.getResources();
			String[] fileArray = res.getStringArray(files);
			String[] titleArray = res.getStringArray(titles);
			String[] descriptionArray = res.getStringArray(descriptions);
			String[] typeArray = res.getStringArray(types);
			// The file array sets the count. Titles, descriptions or types shorter than it give
			// null for the missing entries.
			for (int i = 0; i < fileArray.length; i++)
			{
				String type = at(typeArray, i);
				if (!isPlaylistToken(type))
				{
					items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i), AudioItem.Type.fromToken(type)));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays, replacing each "playlist" entry by the
		 * streams of the .pls or .m3u file it names. A playlist that cannot be fetched or names no
		 * stream makes the whole expansion fail ({@link #build()} returns null), so a saved list is
		 * not replaced by a partial one. Stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			phase = RUNNING;
			try
			{
				// Stops at the first failed playlist or once cancelled. Tracks added so far stay
				// in the builder, but build then returns null.
				for (int i = 0; i < files.length && !cancelled.get() && !failed; i++)
				{
					String type = at(types, i);
					String title = at(titles, i);
					String description = at(descriptions, i);
					if (isPlaylistToken(type))
					{
						List<AudioItem> entries = fetchPlaylist(files[i], title, description);
						if (entries == null || entries.isEmpty())
						{
							failed = true;
						}
						else
						{
							items.addAll(entries);
						}
					}
					else
					{
						items.add(new AudioItem(files[i], title, description, AudioItem.Type.fromToken(type)));
					}
				}
			}
			finally
			{
				// Set to DONE even after a failure or a cancel, so isRunning turns false however
				// expand ends.
				phase = DONE;
			}
			return this;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build()
		{
			if (failed || cancelled.get())
			{
				return null;
			}
			String playlistId = id;
			String playlistName = name;
			if (path != null)
			{
				// Example: the path "a/b/c" gives the id "c", with name and folder "a/b/c". A path
				// with no '/' is used whole as the id as well.
				playlistId = path.substring(path.lastIndexOf('/') + 1);
				playlistName = path;
			}
			Playlist playlist = new Playlist(playlistId, playlistName, playlistName, items);
			if (repeatMode != null)
			{
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
			// Each public String field of Playlist except id, name and folder is read from the
			// expander field of the same name. A field missing from the expander throws
			// IllegalStateException.
			for (Field field : metadataFields())
			{
				copyField(field, this, playlist);
			}
			return playlist;
		}

		/** Thread-safe; also breaks off a download in progress. */
		public void cancel()
		{
			cancelled.set(true);
			// Read once into a local, because the worker clears the field when its fetch ends.
			HttpURLConnection active = connection;
			if (active != null)
			{
				active.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled.get();
		}

		/** Not started yet. */
		public boolean isPending()
		{
			// A cancelled builder never counts as pending, even if expand never ran.
			return phase == PENDING && !cancelled.get();
		}

		/** Expanding now. */
		public boolean isRunning()
		{
			return phase == RUNNING;
		}

		private static String at(String[] array, int index)
		{
			// Missing or short arrays give null instead of an exception.
			return array != null && index < array.length ? array[index] : null;
		}

		/** The live streams a remote .pls or .m3u names, or null when it cannot be fetched. */
		private List<AudioItem> fetchPlaylist(String address, String title, String description)
		{
			HttpURLConnection conn = null;
			try
			{
				URL url = new URL(address.trim());
				// A non-HTTP address, such as file:, fails the cast. The ClassCastException is
				// caught below and counts as a failed fetch.
				conn = (HttpURLConnection) url.openConnection();
				// Published before the cancel check. A cancel that comes after this line can
				// disconnect the connection, and one that came before is caught by the check.
				connection = conn;
				if (cancelled.get())
				{
					return null;
				}
				conn.setConnectTimeout(TIMEOUT_MILLIS);
				conn.setReadTimeout(TIMEOUT_MILLIS);
				// getResponseCode makes the connection. Any status other than 200 fails the fetch.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				String text;
				InputStream in = conn.getInputStream();
				try
				{
					// The body is read whole and decoded as UTF-8, whatever charset the server
					// names.
					text = new String(readAll(in), StandardCharsets.UTF_8);
				}
				finally
				{
					in.close();
				}
				// A malformed entry address makes parsePlaylist throw, and that fails the whole
				// fetch.
				return parsePlaylist(url, text, title, description);
			}
			catch (IOException | ClassCastException e)
			{
				return null;
			}
			finally
			{
				// Cleared before disconnecting, so cancel() no longer reaches a finished
				// connection.
				connection = null;
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}

		/**
		 * PLS ("[playlist]" with FileN= and TitleN=) or M3U (one address a line, optional
		 * "#EXTINF:len,title" before it). Relative addresses resolve against the list's own. An
		 * entry without a title of its own takes the track's title.
		 */
		static List<AudioItem> parsePlaylist(URL base, String text, String title, String description) throws IOException
		{
			List<AudioItem> entries = new ArrayList<AudioItem>();
			// Handles CRLF, CR and LF line endings alike.
			String[] lines = text.split("\r\n|\r|\n");
			// The format is decided only by how the trimmed text begins; anything that does not
			// start with "[playlist]" is read as M3U.
			boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
			if (pls)
			{
				Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
				for (String line : lines)
				{
					int eq = line.indexOf('=');
					// Lines with no '=', or that start with it, get an empty key and are skipped.
					// Keys are matched case-insensitively, so "File1" and "file1" are the same
					// key.
					String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.ROOT) : "";
					boolean file = key.startsWith("file");
					if (file || key.startsWith("title"))
					{
						// Example: "File3=s.mp3" gives the key "file3" and the number "3", and its
						// address goes to slot 0 of entry 3; "Title3=News" fills slot 1. Keys such
						// as "filex", or a bare "file", fail the digit check.
						String number = key.substring(file ? 4 : 5);
						if (number.matches("\\d+"))
						{
							// Integer keys in a TreeMap sort numerically, so File10 comes after
							// File2. A repeated number is overwritten by its later line.
							String[] entry = byNumber.get(Integer.valueOf(number));
							if (entry == null)
							{
								entry = new String[2];
								byNumber.put(Integer.valueOf(number), entry);
							}
							entry[file ? 0 : 1] = line.substring(eq + 1).trim();
						}
					}
				}
				for (String[] entry : byNumber.values())
				{
					// An entry that has a Title but no File line is dropped.
					if (entry[0] != null && entry[0].length() > 0)
					{
						entries.add(streamItem(base, entry[0], entry[1], title, description));
					}
				}
			}
			else
			{
				String entryTitle = null;
				for (String line : lines)
				{
					line = line.trim();
					if (line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// Example: "#EXTINF:-1,Morning Mix" titles the next address "Morning Mix".
						// A line without a comma clears the pending title.
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						entries.add(streamItem(base, line, entryTitle, title, description));
						// A title applies only to the address right after it.
						entryTitle = null;
					}
				}
			}
			return entries;
		}

		private static AudioItem streamItem(URL base, String address, String entryTitle, String title, String description) throws IOException
		{
			// Relative addresses resolve against the list's own address: "s.mp3" in a list at
			// .../dir/list.pls becomes .../dir/s.mp3. Absolute addresses stay as they are.
			String uri = new URL(base, address).toString();
			String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
			// Every fetched entry becomes a live stream.
			return new AudioItem(uri, itemTitle, description, AudioItem.Type.LIVE_STREAM);
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files dir, or loads one back. Another thread may set
	 * {@link #state} to CANCELLED at any time; a cancelled load keeps no playlist and a cancelled
	 * save leaves the old file.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED set from another thread is seen by the worker between its
		 * steps.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was last written (epoch ms), set by load and save. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Set only by a load that finishes without being cancelled.
		 */
		private Playlist loadedPlaylist;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; an unreadable one
		 * IOException. Both leave the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A loader cancelled before it starts returns without doing anything and without
			// throwing.
			if (!begin(LoaderState.LOADING))
			{
				return;
			}
			try
			{
				String text;
				InputStream in = context.openFileInput(filename);
				try
				{
					text = new String(readAll(in), StandardCharsets.UTF_8);
				}
				finally
				{
					in.close();
				}
				timestamp = context.getFileStreamPath(filename).lastModified();
				Playlist loaded = fromJson(new JSONObject(text));
				// A cancel that arrives during reading drops the result; the state stays CANCELLED
				// and no exception is thrown.
				if (!isCancelled())
				{
					loadedPlaylist = loaded;
					finish(LoaderState.DONE);
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist given to the constructor, replacing the file only once it is complete. */
		public void save(Context context, String filename) throws IOException
		{
			if (!begin(LoaderState.SAVING))
			{
				return;
			}
			// The data is written under filename + ".tmp" first, so a failure or a cancel during
			// writing leaves the previous file intact.
			File temp = context.getFileStreamPath(filename + ".tmp");
			try
			{
				if (playlist == null)
				{
					throw new IOException("No playlist to save");
				}
				byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				// openFileOutput takes a bare file name, hence getName(). MODE_PRIVATE overwrites
				// a stale temp file.
				OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				// A cancel that arrives during writing discards the new data. The old file stays
				// and no exception is thrown.
				if (isCancelled())
				{
					temp.delete();
					return;
				}
				File file = context.getFileStreamPath(filename);
				// A false return from renameTo fails the save.
				if (!temp.renameTo(file))
				{
					throw new IOException("Cannot write " + file);
				}
				timestamp = file.lastModified();
				finish(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException("Cannot save playlist " + filename, e);
			}
			catch (IOException e)
			{
				// The temp file is removed on any I/O failure, including the one thrown for a null
				// playlist before the temp file exists.
				temp.delete();
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The loaded playlist; null before a successful load. */
		public Playlist getPlaylist(Context context)
		{
			// The context is not used.
			return loadedPlaylist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/** Not started yet. */
		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		/** Loading or saving now. */
		public boolean isRunning()
		{
			LoaderState current = state;
			return current == LoaderState.LOADING || current == LoaderState.SAVING;
		}

		private boolean begin(LoaderState next)
		{
			// Once cancelled, a loader stays cancelled; begin never overwrites that state.
			if (state == LoaderState.CANCELLED)
			{
				return false;
			}
			state = next;
			return true;
		}

		/** A cancel that came in meanwhile wins. */
		private void finish(LoaderState next)
		{
			if (state != LoaderState.CANCELLED)
			{
				state = next;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			// Holds -1 when nothing is current; fromJson restores it.
			json.put("currentIndex", playlist.currentIndex);
			for (Field field : metadataFields())
			{
				// Field names serve as the JSON keys, so renaming a metadata field leaves the
				// values saved under the old name unread.
				json.put(field.getName(), fieldValue(field, playlist));
			}
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				// Stored as the enum constant's name and read back with valueOf.
				entry.put("type", item.type.name());
				array.put(entry);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"), string(entry, "description"),
						AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = string(entry, "artist");
				item.album = string(entry, "album");
				item.year = string(entry, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), string(json, "folder"), items);
			// Files without "currentIndex" load with no current track.
			playlist.currentIndex = json.optInt("currentIndex", -1);
			for (Field field : metadataFields())
			{
				// A key that is missing or not a string sets the field to null.
				setField(field, playlist, string(json, field.getName()));
			}
			return playlist;
		}

		private static String string(JSONObject json, String key)
		{
			Object value = json.opt(key);
			// Only string values count; a missing key, a number or a JSON null all give null.
			return value instanceof String ? (String) value : null;
		}
	}

	/**
	 * The metadata the playlist managers carry through an expansion and a save: every public
	 * String field of Playlist but id, name and folder. PlaylistExpander declares the same fields.
	 */
	static List<Field> metadataFields()
	{
		List<Field> fields = new ArrayList<Field>();
		// getFields lists public fields only, so private state such as items and currentIndex is
		// never included. repeatMode and the other non-String fields fail the type test.
		for (Field field : Playlist.class.getFields())
		{
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())
					&& !field.getName().equals("id") && !field.getName().equals("name") && !field.getName().equals("folder"))
			{
				fields.add(field);
			}
		}
		return fields;
	}

	static Object fieldValue(Field field, Object owner)
	{
		try
		{
			return field.get(owner);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void setField(Field field, Object owner, Object value)
	{
		try
		{
			field.set(owner, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Copies one metadata field from an expander to the playlist it builds. */
	static void copyField(Field field, PlaylistExpander from, Playlist to)
	{
		try
		{
			// The expander's field is looked up by name, and its absence is reported as
			// IllegalStateException.
			setField(field, to, fieldValue(PlaylistExpander.class.getField(field.getName()), from));
		}
		catch (NoSuchFieldException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end of the stream into memory, 8192 bytes at a time. The caller closes the
		// stream.
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
