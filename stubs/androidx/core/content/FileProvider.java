/*
 * Stand-in for androidx.core's FileProvider, which no registry here serves. It shares files under
 * the roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data lists (cache-path
 * and files-path) as content://<authority>/<root name>/<relative path>, and opens such a URI on
 * that file for the app that reads or writes it.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

   public static Uri getUriForFile(Context context, String authority, File file) {
      try {
         String path = file.getCanonicalPath();
         for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getCanonicalPath();
            if (path.startsWith(rootPath + File.separator)) {
               return new Uri.Builder().scheme("content").authority(authority)
                     .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(rootPath.length() + 1), "/"))
                     .build();
            }
         }
      } catch (IOException e) {
         throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
      }
      throw new IllegalArgumentException("Failed to find configured root that contains " + file);
   }

   static Map<String, File> roots(Context context, String authority) {
      Map<String, File> roots = new LinkedHashMap<>();
      PackageManager pm = context.getPackageManager();
      ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
      if (info == null) {
         throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
      }
      try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
         for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
            if (type != XmlResourceParser.START_TAG) {
               continue;
            }
            // This stub reads only cache-path and files-path roots, while androidx's FileProvider
            // also accepts external-path, external-files-path and external-cache-path.
            File base = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                  : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
            if (base != null) {
               String sub = xml.getAttributeValue(null, "path");
               roots.put(xml.getAttributeValue(null, "name"), sub == null ? base : new File(base, sub));
            }
         }
      } catch (Exception e) {
         throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
      }
      return roots;
   }

   File fileFor(Uri uri) throws FileNotFoundException {
      String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
      File base = roots(getContext(), uri.getAuthority()).get(root);
      if (base == null) {
         throw new FileNotFoundException("No root for " + uri);
      }
      return new File(base, uri.getPath().substring(root.length() + 2));
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   @Override
   public String getType(Uri uri) {
      return "application/octet-stream";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException("No external inserts");
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      try {
         return fileFor(uri).delete() ? 1 : 0;
      } catch (FileNotFoundException e) {
         return 0;
      }
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("No external updates");
   }
}
