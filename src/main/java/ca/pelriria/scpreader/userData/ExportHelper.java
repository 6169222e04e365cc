/*
 * Turns the favorites, read and theme-override lists into one text backup and back again. Export
 * packs the three live collections and a schema version into ExportedUserData, serializes that
 * with Gson, deflates the UTF-8 bytes and Base64-encodes them. Import undoes these steps in
 * reverse, checks the result, then replaces each controller's static collection with the restored
 * one and commits it. The downloaded list is not part of a backup.
 */
package ca.pelriria.scpreader.userData;

import android.content.Context;
import android.util.Base64;

import ca.pelriria.scpreader.userData.model.ExportedUserData;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class ExportHelper {
	public static final int EXPORT_SCHEMA_VER = 1;
	
	//actually exports the data so that it can be sent as text
	public static String exportUserData() throws IOException {
		ExportedUserData data = new ExportedUserData(EXPORT_SCHEMA_VER,
				FavoritesListController.Favorites,
				ReadListController.Read,
				ThemeOverrideListController.overrides);
		
		Gson gson = new Gson();
		String json = gson.toJson(data);
		json = compressString(json);
		
		return json;
	}
	
	//restores the user data backup from text
	public static void importUserData(String jsonString, Context context) throws Exception {
		jsonString = decompressString(jsonString);
		
		Gson gson = new Gson();
		ExportedUserData data = gson.fromJson(jsonString, ExportedUserData.class);
		// Both checks run before any list is replaced, so a rejected backup leaves the current
		// data untouched. For example, a backup of "{}" deserializes with null lists and is
		// reported as corrupted.
		if (data == null || data.favorites == null || data.read == null || data.themeOverrides == null)
			throw new RuntimeException("The backup file is corrupted.");
		
		if (data.schemaVersion != EXPORT_SCHEMA_VER)
			throw new RuntimeException("The backup file is not compatible with this app version.");
		
		FavoritesListController.Favorites = data.favorites;
		FavoritesListController.commit(context);
		ReadListController.Read = data.read;
		ReadListController.commit(context);
		ThemeOverrideListController.overrides = data.themeOverrides;
		ThemeOverrideListController.commit(context);
	}
	
	
	//deflates the string and encodes it as Base64
	private static String compressString(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(str.getBytes(StandardCharsets.UTF_8));
		// close finishes the deflate stream and flushes its last bytes into out, so it must come
		// before toByteArray or the result would be cut short.
		deflater.close();
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
	
	private static String decompressString(String str) throws IOException{
		byte[] inBytes = Base64.decode(str, Base64.DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InflaterOutputStream expander = new InflaterOutputStream(out);
		expander.write(inBytes);
		expander.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
