/*
 * Serves sticker pack metadata and sticker image files to other apps through content URIs under
 * one authority. Pack metadata lives in the sticker_packs SQLite table that DatabaseHelper
 * manages. Sticker images are read from a per-pack folder that StickerPackValidator resolves from
 * the pack identifier. query, insert, update and delete route on the UriMatcher codes that
 * onCreate registers, so no URI matches before onCreate runs. Listing a pack's stickers scans its
 * folder and pads short lists with the name 9999.webp, which openAssetFile answers with a bundled
 * default asset.
 */
package es.calvinex.stickereditor.stickers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.MessageBuilder;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;

public class StickerContentProvider extends ContentProvider {

	/**
	 * This is the same URI that insertStickerPack builds, matching the METADATA pattern for the
	 * collection of all packs.
	 */
	public static Uri metadataUri = new Uri.Builder().scheme("content")
			.authority("es.calvinex.stickereditor.stickercontentprovider").appendPath("metadata").build();
	private static final String AUTHORITY = "es.calvinex.stickereditor.stickercontentprovider";
	/**
	 * These are the match codes returned by uriMatcher, each tied to one pattern registered in
	 * onCreate.
	 */
	private static final int METADATA = 1;
	private static final int METADATA_FOR_ONE_STIKER_PACK = 2;
	private static final int STICKERS = 3;
	private static final int STICKERS_ASSET = 4;
	/**
	 * Created empty in the static block and filled only in onCreate, so match returns NO_MATCH for
	 * every URI until then.
	 */
	public static final UriMatcher uriMatcher;
	/**
	 * Assigned in onCreate; every table read and write in the provider goes through it.
	 */
	public DatabaseHelper dbHelper;

	public StickerContentProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only metadata/<identifier> is accepted; any other URI throws.
		if (uriMatcher.match(uri) == METADATA_FOR_ONE_STIKER_PACK) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String identifier = uri.getLastPathSegment();
			int count = 0;
			// If the delete throws, setTransactionSuccessful is skipped, so nothing is committed
			// and count stays 0.
			db.beginTransaction();

			try {
				count += db.delete(
						"sticker_packs",
						"sticker_pack_identifier=?",
						new String[]{identifier});
				db.setTransactionSuccessful();

			} catch (Exception ex) {
			} finally {
				db.endTransaction();
			}
			Context context = getContext();
			// The folder is removed even when no row matched. An identifier that is empty, . or
			// .., or that contains a separator leaves the file system untouched.
			if (isPlainName(identifier)) {
				FileUtils.deleteRecursively(StickerPackValidator.getStickerPackFolder(context, identifier));
			}
			return count;

		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		String fileName = uri.getLastPathSegment();
		// This is the padding name that query adds for short packs, and it maps to the bundled
		// asset whatever the pack segment is.
		if ("9999.webp".equals(fileName)) {
			try {
				return getContext().getAssets().openFd("stickers/default.webp");
				
			} catch (IOException ex) {
				return null;
			}
		} else {
			List<String> pathSegments = uri.getPathSegments();
			String identifier = pathSegments.get(pathSegments.size() - 2);
			// Both segments must be single plain names, so the resolved file sits directly inside
			// the pack folder.
			if (!isPlainName(identifier) || !isPlainName(fileName)) {
				return null;
			}
			try {
				Context context = getContext();
				File file = new File(StickerPackValidator.getStickerPackFolder(context, identifier), fileName);
				// The file is opened read-only from offset 0 with an unknown length, meaning the
				// whole file.
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0L, AssetFileDescriptor.UNKNOWN_LENGTH);
			} catch (IOException ex) {
				// On failure the exception text is sent to ErrorReporter and the caller gets null
				// instead of an exception.
				Bundle errorBundle = MessageBuilder.bundleOf("activity", "StickerContentProvider", "method", "openAssetFile");
				errorBundle.putString("message", ex.toString());
				ErrorReporter.getInstance(this.getContext()).report(errorBundle);
				return null;
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch(uriMatcher.match(uri)) {
			case METADATA:
				// Returns every column of all packs, ordered by identifier as text descending. For
				// identifiers 9 and 10, 9 comes first because text is compared character by
				// character.
				Cursor allCursor = this.dbHelper.getReadableDatabase().query(
						"sticker_packs",
						null,
						null,
						null,
						null,
						null,
						"sticker_pack_identifier DESC");
				// Registering the request URI lets observers of this URI be told when the data
				// changes.
				allCursor.setNotificationUri(this.getContext().getContentResolver(), uri);
				return allCursor;
			case METADATA_FOR_ONE_STIKER_PACK:
				String uriIdentifier = uri.getLastPathSegment();
				Cursor cursor = this.dbHelper.getReadableDatabase().query(
						"sticker_packs",
						null,
						"sticker_pack_identifier=?",
						new String[]{uriIdentifier},
						null,
						null,
						"sticker_pack_identifier");
				cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
				return cursor;
			case STICKERS:
				String identifier = uri.getLastPathSegment();
				MatrixCursor matrixCursor = new MatrixCursor(new String[] {
						"sticker_file_name", "sticker_emoji"});
				// A non-plain identifier or a missing folder gives null. The cursor then comes
				// back with no rows and no padding.
				String[] files = isPlainName(identifier)
						? StickerPackValidator.getStickerPackFolder(this.getContext(), identifier).list()
						: null;
				if (files != null) {
					// Sorting gives a stable order, because File.list guarantees no particular
					// order.
					Arrays.sort(files);
					
					for (String file : files) {
						// The icon files and info.json are pack metadata, not stickers, so they
						// are left out of the list.
						if (!"icon.png".equals(file) && !"icon_large.webp".equals(file) && !"info.json".equals(file)) {
							matrixCursor.addRow(new Object[] {file, ""});
						}
					}
					
					// Pad the list to at least three entries with the default sticker
					while (matrixCursor.getCount() < 3) {
						// For example, a folder holding icon.png, info.json and a.webp yields one
						// row, so two 9999.webp rows are added for three in total. The emoji
						// column is always empty.
						matrixCursor.addRow(new Object[] {"9999.webp", ""});
					}
				}
		
				matrixCursor.setNotificationUri(getContext().getContentResolver(), uri);
				return matrixCursor;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Accepts only a single path component: it rejects null, empty, . and .., and anything
	 * containing / or \ or the platform separator.
	 */
	private static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	public static void insertStickerPack(ContentResolver contentResolver, StickerPack stickerPack) {
		// A null pack or a pack without a tray image file is skipped without any insert.
		if (stickerPack != null && !TextUtils.isEmpty(stickerPack.trayImageFile)) {
			Uri uri = (new Uri.Builder()).scheme("content")
					.authority("es.calvinex.stickereditor.stickercontentprovider")
					.appendPath("metadata").build();
			
			ContentValues values = new ContentValues();
			// The keys are sticker_packs column names. Because the identifier is declared ON
			// CONFLICT REPLACE, inserting an existing identifier replaces that row.
			values.put("sticker_pack_identifier", stickerPack.identifier);
			values.put("sticker_pack_name", stickerPack.name);
			values.put("sticker_pack_publisher", stickerPack.publisher);
			values.put("sticker_pack_icon", stickerPack.trayImageFile);
			values.put("android_play_store_link", stickerPack.storeUrl);
			values.put("ios_app_download_link", stickerPack.iosAppStoreLink);
			values.put("sticker_pack_publisher_email", stickerPack.publisherEmail);
			values.put("sticker_pack_publisher_website", stickerPack.publisherWebsite);
			values.put("sticker_pack_privacy_policy_website", stickerPack.privacyPolicyWebsite);
			values.put("sticker_pack_license_agreement_website", stickerPack.licenseAgreementWebsite);
			values.put("image_data_version", stickerPack.imageDataVersion);
			// The boolean is stored as 1 or 0 in the INTEGER column.
			values.put("whatsapp_will_not_cache_stickers", stickerPack.avoidCache ? 1 : 0);
			contentResolver.insert(uri, values);
		}
	}
	
	public static void deleteStickerPack(ContentResolver contentResolver, String identifier) {
		Uri uri = new Uri.Builder().scheme("content")
				.authority("es.calvinex.stickereditor.stickercontentprovider")
				.appendPath("metadata").appendPath(identifier).build();
		contentResolver.delete(uri, null, null);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// The whole batch shares one transaction on the helper's database, which the insert,
		// update and delete calls made by each operation also use.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		try {
			int size = operations.size();
			ContentProviderResult[] results = new ContentProviderResult[size];
	
			for(int i = 0; i < size; ++i) {
				// Passing the results array and the index lets an operation resolve back
				// references to earlier results.
				results[i] = operations.get(i).apply(this, results, i);
			}
	
			// Reached only if no operation threw. Otherwise the exception propagates and
			// endTransaction rolls back every operation in the batch.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)) {
			case METADATA:
				return "vnd.android.cursor.dir/vnd.es.calvinex.stickereditor.stickercontentprovider.metadata";
			case METADATA_FOR_ONE_STIKER_PACK:
				return "vnd.android.cursor.item/vnd.es.calvinex.stickereditor.stickercontentprovider.metadata";
			case STICKERS:
				return "vnd.android.cursor.dir/vnd.es.calvinex.stickereditor.stickercontentprovider.stickers";
			case STICKERS_ASSET:
				// The name is lowercased first, so A.PNG gives image/png. A name ending in neither
				// png nor webp falls through to default and throws.
				String path = uri.getLastPathSegment().toLowerCase();
				if (path.endsWith("png")) {
					return "image/png";
				} else {
					if (path.endsWith("webp")) {
						return "image/webp";
					}
				}
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) == METADATA) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			// Returns the new row id, or -1 if the insert fails, and that value is still appended
			// to the URI.
			long id = db.insert("sticker_packs", null, values);
			return ContentUris.withAppendedId(uri, id);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean onCreate() {
		Context context = this.getContext();
		// For example, package es.calvinex.stickereditor passes because AUTHORITY starts with it,
		// while any other package name fails fast here.
		if (!(AUTHORITY.startsWith(context.getPackageName()))) {
			throw new IllegalStateException("your authority (" +
					AUTHORITY + ") for the content provider should start with your package name: " +
					this.getContext().getPackageName());
		} else {
			this.dbHelper = new DatabaseHelper(this.getContext());
			// The patterns are registered here rather than in the static block, so routing works
			// only after this runs.
			uriMatcher.addURI(AUTHORITY, "metadata", METADATA);
			uriMatcher.addURI(AUTHORITY, "metadata/*", METADATA_FOR_ONE_STIKER_PACK);
			uriMatcher.addURI(AUTHORITY, "stickers/*", STICKERS);
			uriMatcher.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
			return true;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uriMatcher.match(uri) == METADATA_FOR_ONE_STIKER_PACK) {
			// In metadata/<identifier>, segment 1 is the identifier. The caller's selection and
			// selectionArgs are not used.
			String identifier = uri.getPathSegments().get(1);
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			return db.update("sticker_packs", values,
					"sticker_pack_identifier=?", new String[]{identifier});
		} else {
			throw new UnsupportedOperationException();
		}
	}

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			// Schema version 3; a database at version 1 or 2 is brought up through onUpgrade.
			super(context, "stickers.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every text column is NOT NULL with a default, so inserts that omit a column still
			// succeed. image_data_version defaults to '1'.
			db.execSQL("CREATE TABLE sticker_packs(sticker_pack_identifier TEXT PRIMARY KEY ON CONFLICT REPLACE,sticker_pack_name TEXT NOT NULL DEFAULT '',sticker_pack_publisher TEXT NOT NULL DEFAULT '',sticker_pack_icon TEXT NOT NULL DEFAULT '',android_play_store_link TEXT NOT NULL DEFAULT '',ios_app_download_link TEXT NOT NULL DEFAULT '',sticker_pack_publisher_email TEXT NOT NULL DEFAULT '',sticker_pack_publisher_website TEXT NOT NULL DEFAULT '',sticker_pack_privacy_policy_website TEXT NOT NULL DEFAULT '',sticker_pack_license_agreement_website TEXT NOT NULL DEFAULT '',image_data_version TEXT NOT NULL DEFAULT '1',whatsapp_will_not_cache_stickers INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// From version 1 the table is rebuilt. Every row is first read into memory, because
			// the drop below would lose it.
			if (oldVersion == 1) {
				List<ContentValues> stickerPacksList = new ArrayList<>();
				Cursor stickerPacks = db.query("sticker_packs", null,
						null, null, null, null, null);
				if (stickerPacks != null) {
					while (stickerPacks.moveToNext()) {
						ContentValues stickerPack = new ContentValues();
						for (int i = 0; i < stickerPacks.getColumnCount(); ++i) {
							// Each value is copied as a string, with null turned into "" so it
							// fits the NOT NULL columns of the new table.
							stickerPack.put(stickerPacks.getColumnName(i), stickerPacks.getString(i) != null ? stickerPacks.getString(i) : "");
						}
						stickerPacksList.add(stickerPack);
					}
					stickerPacks.close();
				}
				
				try {
					// The drop, the recreate and the reinserts form one transaction. If any
					// insertOrThrow fails, the SQLException is caught before
					// setTransactionSuccessful, so endTransaction rolls back and the old table
					// remains.
					db.beginTransaction();
					db.execSQL("DROP TABLE sticker_packs");
					db.execSQL("CREATE TABLE sticker_packs(sticker_pack_identifier TEXT PRIMARY KEY ON CONFLICT REPLACE,sticker_pack_name TEXT NOT NULL DEFAULT '',sticker_pack_publisher TEXT NOT NULL DEFAULT '',sticker_pack_icon TEXT NOT NULL DEFAULT '',android_play_store_link TEXT NOT NULL DEFAULT '',ios_app_download_link TEXT NOT NULL DEFAULT '',sticker_pack_publisher_email TEXT NOT NULL DEFAULT '',sticker_pack_publisher_website TEXT NOT NULL DEFAULT '',sticker_pack_privacy_policy_website TEXT NOT NULL DEFAULT '',sticker_pack_license_agreement_website TEXT NOT NULL DEFAULT '',image_data_version TEXT NOT NULL DEFAULT '1',whatsapp_will_not_cache_stickers INTEGER NOT NULL DEFAULT 0)");

					for (ContentValues stickerPack : stickerPacksList) {
						db.insertOrThrow("sticker_packs", null, stickerPack);
					}
					db.setTransactionSuccessful();
					
				} catch (SQLException ignored) {
				} finally {
					db.endTransaction();
				}
			}

			// From version 2 only the two newest columns are added. Existing rows take the
			// defaults '1' and 0.
			if (oldVersion == 2) {
				try {
					db.beginTransaction();
					db.execSQL("ALTER TABLE sticker_packs ADD COLUMN image_data_version TEXT NOT NULL DEFAULT '1'");
					db.execSQL("ALTER TABLE sticker_packs ADD COLUMN whatsapp_will_not_cache_stickers INTEGER NOT NULL DEFAULT 0");
					db.setTransactionSuccessful();
				} catch (SQLException ignored) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
