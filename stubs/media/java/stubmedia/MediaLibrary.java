package stubmedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stands in for the device's media library: the system's media provider (authority "media") and
 * what its media player knows of the files. install() copies stubs/media/Music into the device's
 * Music folder and scans it as the media scanner does (Ogg Vorbis tags and length, .m3u
 * playlists); the provider answers MediaStore's audio, album, playlist-member and file Uris from
 * that scan, and the player (ShadowMediaPlayer, ShadowMediaMetadataRetriever) learns each track's
 * length. The player also plays the Ogg files in the app's own folder. Run from the project folder,
 * inside a Robolectric test.
 */
public class MediaLibrary extends ContentProvider {
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] TABLES = { "audio", "albums", "playlists", "members" };
	static {
		URIS.addURI("media", "external/audio/media", 0);
		URIS.addURI("media", "external/file", 0);
		URIS.addURI("media", "external/audio/albums", 1);
		URIS.addURI("media", "external/audio/playlists", 2);
		URIS.addURI("media", "external/audio/playlists/#/members", 3);
		URIS.addURI("media", "external/audio/media/#", 4);
	}

	private SQLiteDatabase db;

	public static void install() throws IOException {
		// As on a device, the public folders (Music, Pictures, ...) lie in the external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		for (File file : new File("stubs/media/Music").listFiles()) {
			Files.copy(file.toPath(), new File(music, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
		// The player also plays the Ogg files the app keeps in its own folder, such as a workout's downloaded music.
		Context app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
				for (Path file : (Iterable<Path>) files::iterator) {
					if (file.toString().endsWith(".ogg") && DataSource.toDataSource(app, Uri.fromFile(file.toFile())).equals(source)) {
						return new ShadowMediaPlayer.MediaInfo(duration(Files.readAllBytes(file)), 0);
					}
				}
				return null;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/** An Ogg Vorbis file's length in ms: the last Ogg page's granule (its sample count) by the header's sample rate. */
	private static int duration(byte[] data) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		return (int) (le.getLong(text.lastIndexOf("OggS") + 6) * 1000 / le.getInt(text.indexOf("\u0001vorbis") + 12));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, title_key TEXT,"
				+ " artist TEXT, album TEXT, album_id INTEGER, mime_type TEXT, duration INTEGER, is_music INTEGER)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album FROM audio GROUP BY album_id");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE member (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW members AS SELECT member._id, playlist_id, audio_id, play_order, _data, _display_name, title,"
				+ " title_key, artist, album, album_id, mime_type, duration, is_music FROM member JOIN audio ON audio._id = audio_id");
		try {
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void scan(File folder) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		Map<String, Integer> albums = new HashMap<String, Integer>();
		for (File file : files) {
			if (!file.getName().endsWith(".ogg")) {
				continue;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String text = new String(data, StandardCharsets.ISO_8859_1);
			ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int duration = duration(data);
			Map<String, String> tags = vorbisComments(le, text.indexOf("\u0003vorbis") + 7);
			if (!albums.containsKey(tags.get("ALBUM"))) {
				albums.put(tags.get("ALBUM"), albums.size() + 1);
			}
			ContentValues row = new ContentValues();
			row.put("_data", file.getAbsolutePath());
			row.put("_display_name", file.getName());
			row.put("title", tags.get("TITLE"));
			row.put("title_key", MediaStore.Audio.keyFor(tags.get("TITLE")));
			row.put("artist", tags.get("ARTIST"));
			row.put("album", tags.get("ALBUM"));
			row.put("album_id", albums.get(tags.get("ALBUM")));
			row.put("mime_type", "audio/ogg");
			row.put("duration", duration);
			row.put("is_music", 1);
			db.insert("audio", null, row);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), Uri.fromFile(file)),
					new ShadowMediaPlayer.MediaInfo(duration, 0));
			ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
					String.valueOf(duration));
		}
		for (File file : files) {
			if (!file.getName().endsWith(".m3u")) {
				continue;
			}
			ContentValues playlist = new ContentValues();
			playlist.put("name", file.getName().substring(0, file.getName().length() - 4));
			long id = db.insert("playlists", null, playlist);
			int order = 0;
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					db.execSQL("INSERT INTO member (playlist_id, audio_id, play_order) SELECT ?, _id, ? FROM audio WHERE _data = ?",
							new Object[] { id, order++, new File(folder, line).getAbsolutePath() });
				}
			}
		}
	}

	/** The "KEY=value" comments of the Vorbis comment header whose vendor length starts at p. */
	private static Map<String, String> vorbisComments(ByteBuffer le, int p) {
		Map<String, String> tags = new HashMap<String, String>();
		p += 4 + le.getInt(p);
		int count = le.getInt(p);
		p += 4;
		for (int i = 0; i < count; i++) {
			int length = le.getInt(p);
			String comment = new String(le.array(), p + 4, length, StandardCharsets.UTF_8);
			tags.put(comment.substring(0, comment.indexOf('=')).toUpperCase(), comment.substring(comment.indexOf('=') + 1));
			p += 4 + length;
		}
		return tags;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int table = URIS.match(uri);
		if (table == 4) {
			table = 0;
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		if (table == 3) {
			selection = "playlist_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			List<String> args = new ArrayList<String>(Arrays.asList(uri.getPathSegments().get(3)));
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			selectionArgs = args.toArray(new String[0]);
			sortOrder = sortOrder == null ? "play_order" : sortOrder;
		}
		return db.query(TABLES[table], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return URIS.match(uri) == 0 ? db.delete("audio", selection, selectionArgs) : 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media library is read-only here");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media library is read-only here");
	}

	@Override
	public String getType(Uri uri) {
		return uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? MediaStore.Audio.Media.CONTENT_TYPE : null;
	}
}
