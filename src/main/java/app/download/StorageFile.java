/*
 * Wraps one filesystem path and carries out file operations on it, trying plain java.io calls
 * first. When those fail, API 21 and later fall back to storage-framework DocumentFile objects,
 * and API 19 paths under rootPath fall back to DocumentDescriptor. Static helpers turn file paths
 * into externalstorage tree and document content URIs and back, reading the volume list of
 * StorageManager by reflection. Every DocumentFile lookup shares DownloadUtils.cache, keyed by
 * absolute path: successful lookups fill it, and delete, rename and release remove entries. A
 * cached entry can therefore outlive a change made elsewhere until one of those calls, or a
 * skipCache lookup, replaces it.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.documentfile.provider.DocumentFile;

import com.aspsine.multithreaddownload.R$string;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * All three fields are final and are set once by whichever constructor runs; rootPath is looked up
 * again for every new instance.
 */
public class StorageFile {
    /**
     * The wrapped path; equals and hashCode depend on it alone, so two instances with the same
     * abstract path compare equal whatever their rootPath.
     */
    public final File file;
    /**
     * Root path from DownloadUtils.getRootPath; it is used only to decide legacyDevice and as the
     * base handed to DocumentDescriptor in the API 19 fallbacks.
     */
    public final String rootPath;
    /**
     * True only on API 19 when the absolute path equals rootPath or lies below it; the "/" suffix
     * keeps a sibling such as /storage/sd2 from matching a root of /storage/sd.
     */
    public final boolean legacyDevice;

    /**
     * Each constructor computes the three fields in the same way and differs only in how the File
     * is built.
     */
    public StorageFile(String path) {
        file = new File(path);
        rootPath = DownloadUtils.getRootPath(DownloadUtils.getAppContext());
        legacyDevice = Build.VERSION.SDK_INT == 19 && !DownloadUtils.isEmpty(rootPath) && (file.getAbsolutePath().equals(rootPath) || file.getAbsolutePath().startsWith(rootPath + "/"));
    }

    public StorageFile(File file) {
        this.file = file;
        rootPath = DownloadUtils.getRootPath(DownloadUtils.getAppContext());
        legacyDevice = Build.VERSION.SDK_INT == 19 && !DownloadUtils.isEmpty(rootPath) && (file.getAbsolutePath().equals(rootPath) || file.getAbsolutePath().startsWith(rootPath + "/"));
    }

    /**
     * The new path is the child name under the base instance's wrapped file.
     */
    public StorageFile(StorageFile base, String name) {
        file = new File(base.getFile(), name);
        rootPath = DownloadUtils.getRootPath(DownloadUtils.getAppContext());
        legacyDevice = Build.VERSION.SDK_INT == 19 && !DownloadUtils.isEmpty(rootPath) && (file.getAbsolutePath().equals(rootPath) || file.getAbsolutePath().startsWith(rootPath + "/"));
    }

    public StorageFile(String dir, String name) {
        file = new File(dir, name);
        rootPath = DownloadUtils.getRootPath(DownloadUtils.getAppContext());
        legacyDevice = Build.VERSION.SDK_INT == 19 && !DownloadUtils.isEmpty(rootPath) && (file.getAbsolutePath().equals(rootPath) || file.getAbsolutePath().startsWith(rootPath + "/"));
    }

    public StorageFile(File dir, String name) {
        file = new File(dir, name);
        rootPath = DownloadUtils.getRootPath(DownloadUtils.getAppContext());
        legacyDevice = Build.VERSION.SDK_INT == 19 && !DownloadUtils.isEmpty(rootPath) && (file.getAbsolutePath().equals(rootPath) || file.getAbsolutePath().startsWith(rootPath + "/"));
    }

    /**
     * Finds a directory document for file by walking the storage root's tree URI one segment at a
     * time, creating missing folders when create is set; any throwable, including a failing
     * canonical path, ends in null.
     */
    public static DocumentFile resolveDocumentDir(Context context, File file, boolean create, boolean skipCache) {
        try {
            String path = file.getAbsolutePath();
            // Only a cached directory is accepted here, so a cached file entry at the same path is
            // ignored and resolved again.
            if (!skipCache) {
                DocumentFile cached = DownloadUtils.cache.get(path);
                if (cached != null && cached.isDirectory()) {
                    return cached;
                }
            }
            String root = findStorageRoot(context, file);
            // No storage root matched the path, so it is handled as a plain filesystem directory.
            // With create set, the result depends on mkdirs succeeding; without it, the directory
            // must already exist.
            if (root == null) {
                return (create ? file.mkdirs() : file.isDirectory()) ? DocumentFile.fromFile(file) : null;
            }
            String absolutePath = file.getAbsolutePath();
            // Splits the part of the path below root; for root /storage/sd and file
            // /storage/sd/Download/a this gives ["Download","a"], and a file equal to root gives
            // [""].
            String[] parts = (root.length() < absolutePath.length() ? absolutePath.substring(root.length() + 1) : "")
                    .split("/");
            DocumentFile doc = DocumentFile.fromTreeUri(context, buildTreeUri(context, root, new File(root)));
            if (doc != null) {
                // When creating under a root ending in IDML whose tree document does not exist,
                // the tree is reopened at the root minus its last five characters and the IDML
                // child is looked up there instead.
                if (create && root.endsWith("IDML") && !doc.exists()) {
                    doc = DocumentFile.fromTreeUri(context, buildTreeUri(context, root, new File(root.substring(0, root.length() - 5))))
                            .findFile("IDML");
                    if (doc == null) {
                        return null;
                    }
                }
                // The direct document URI is tried first, since it avoids one findFile query per
                // segment; it is accepted only if it resolves to a directory.
                if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                    DocumentFile direct = resolveDirectDocument(context, root, file);
                    if (direct != null && direct.isDirectory()) {
                        DownloadUtils.cache.put(path, direct);
                        return direct;
                    }
                }
                // Walks down from the root, skipping empty segments such as the single one
                // produced for the root itself; a missing segment ends in null unless create is
                // set, in which case that folder is created.
                for (String part : parts) {
                    if (!DownloadUtils.isEmpty(part)) {
                        DocumentFile child = doc.findFile(part);
                        if (child != null) {
                            doc = child;
                        } else {
                            if (!create) {
                                return null;
                            }
                            doc = doc.createDirectory(part);
                            if (doc == null) {
                                return null;
                            }
                        }
                    }
                }
                // A walk that ends on a regular file of the same name is rejected here and is not
                // cached.
                if (!doc.isDirectory()) {
                    doc = null;
                }
                if (doc != null) {
                    DownloadUtils.cache.put(path, doc);
                }
            }
            return doc;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Resolves file to a document of either kind without creating anything, trying the cache, then
     * the direct URI, then a segment walk from the storage root.
     */
    public static DocumentFile resolveDocument(Context context, File file, boolean skipCache) {
        try {
            String path = file.getAbsolutePath();
            if (!skipCache) {
                DocumentFile cached = DownloadUtils.cache.get(path);
                if (cached != null) {
                    return cached;
                }
            }
            String root = findStorageRoot(context, file);
            if (root == null) {
                // Outside every known storage root, only an existing path gets a file-scheme
                // DocumentFile.
                return file.exists() ? DocumentFile.fromFile(file) : null;
            }
            String absolutePath = file.getAbsolutePath();
            String[] parts = (root.length() < absolutePath.length() ? absolutePath.substring(root.length() + 1) : "")
                    .split("/");
            if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                // The direct document is used only if it already exists, because
                // resolveDirectDocument returns an object even for missing paths.
                DocumentFile direct = resolveDirectDocument(context, root, file);
                if (direct != null && direct.exists()) {
                    DownloadUtils.cache.put(path, direct);
                    return direct;
                }
            }
            DocumentFile doc = DocumentFile.fromTreeUri(context, buildTreeUri(context, root, new File(root)));
            if (doc != null) {
                for (String part : parts) {
                    if (!DownloadUtils.isEmpty(part)) {
                        // Each findFile asks the provider for one child by name, so a missing
                        // segment stops the walk with null.
                        doc = doc.findFile(part);
                        if (doc == null) {
                            return null;
                        }
                    }
                }
                // Caches even the root document itself when parts is [""] and the loop changed
                // nothing.
                DownloadUtils.cache.put(path, doc);
            }
            return doc;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Cached lookup with the application context, used by the instance checks and getVolumeUuid.
     */
    public static DocumentFile findDocument(File file) {
        return resolveDocument(DownloadUtils.getAppContext(), file, false);
    }

    /**
     * Drains the stream in 1024-byte chunks into memory; only the internal buffer is closed here,
     * so the caller still owns the input stream.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * Maps a tree URI to a filesystem path. The part of the document id before ":" picks the
     * volume, and the part after it is appended. For id sd:Music/, with no matching volume,
     * getVolumePath gives /storage/sd, the trailing separator is cut, and the result is
     * /storage/sd/Music.
     */
    public static String getPathFromTreeUri(Context context, Uri uri, boolean fromTree) {
        if (uri == null) {
            return null;
        }
        String volumePath = getVolumePath((StorageManager) context.getSystemService("storage"), getVolumeIdFromTreeUri(uri));
        // An unknown volume yields the bare separator rather than null.
        if (volumePath == null) {
            return File.separator;
        }
        String separator = File.separator;
        if (volumePath.endsWith(separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }
        String relative = getRelativePath(uri, fromTree);
        if (relative.endsWith(separator)) {
            relative = relative.substring(0, relative.length() - 1);
        }
        // An empty relative part, as with id sd:, returns the volume path itself.
        if (relative.length() <= 0) {
            return volumePath;
        }
        if (relative.startsWith(separator)) {
            return volumePath + relative;
        }
        return volumePath + separator + relative;
    }

    /**
     * Only the text between the first and second colon is returned. An id with no text after its
     * colon, such as sd:, splits into one element because split drops trailing empties, so "/"
     * comes back.
     */
    public static String getRelativePath(Uri uri, boolean fromTree) {
        String[] parts = (fromTree ? getTreeDocumentId(uri) : getDocumentId(uri)).split(":");
        if (parts.length >= 2 && parts[1] != null) {
            return parts[1];
        }
        return File.separator;
    }

    public static Uri buildTreeUri(Context context, String root, File file) {
        try {
            if (DownloadUtils.isEmpty(root)) {
                return null;
            }
            // The limit of -1 keeps empty trailing segments, so a path ending in "/" still yields
            // a last empty element.
            String[] parts = DownloadUtils.trimLeading(file.getAbsolutePath(), "/").split("/", -1);
            Pair<String, String> volume = findVolume(context, root, parts);
            // When no volume with a uuid is found, a path of the form /storage/<id>/... supplies
            // the id itself, except for the primary and emulated names.
            if ((volume == null || DownloadUtils.isEmpty(volume.first)) && parts.length >= 2 && !DownloadUtils.isEmpty(parts[0])
                    && !DownloadUtils.isEmpty(parts[1]) && parts[0].equals("storage") && !parts[1].equals("primary")
                    && !parts[1].equals("emulated")) {
                volume = new Pair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
            }
            if (volume != null && !DownloadUtils.isEmpty(volume.first)) {
                StringBuilder builder = new StringBuilder();
                // A file equal to the volume path leaves the relative part empty, which addresses
                // the volume root.
                if (TextUtils.isEmpty(volume.second) || !file.getAbsolutePath().equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && file.getAbsolutePath().startsWith(volume.second + "/")) {
                        builder.append(file.getAbsolutePath().replaceFirst(volume.second + "/", ""));
                    } else {
                        // Without a usable volume path prefix, the relative part becomes every
                        // segment after the first one equal to the volume id.
                        boolean found = false;
                        for (String part : parts) {
                            if (!found && part.equals(volume.first)) {
                                found = true;
                            } else if (found) {
                                if (builder.length() > 0) {
                                    builder.append("/");
                                }
                                builder.append(part);
                            }
                        }
                    }
                }
                return Uri.parse("content://com.android.externalstorage.documents/tree/" + volume.first + "%3A"
                        + builder.toString().replace("/", "%2F").replace(" ", "%20"));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getContentPath(Uri uri) {
        return getPathFromTreeUri(DownloadUtils.getAppContext(), uri, false);
    }

    /**
     * Returns a regular-file document for file, creating an empty application/octet-stream
     * document when create is set. The direct URI is tried first, then the parent folder is
     * resolved and searched by name.
     */
    public static DocumentFile resolveDocumentOrCreate(Context context, File file, boolean create, boolean skipCache) {
        try {
            String path = file.getAbsolutePath();
            if (!skipCache) {
                DocumentFile cached = DownloadUtils.cache.get(path);
                // Only a cached regular file is accepted, so a directory cached at this path is
                // looked up again.
                if (cached != null && cached.isFile()) {
                    return cached;
                }
            }
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                return DocumentFile.fromFile(file);
            }
            String name = file.getName();
            String root = findStorageRoot(context, file);
            // root may be null here; buildDocumentUri then returns null and the parent-folder
            // route below does the work.
            DocumentFile doc = resolveDirectDocument(context, root, file);
            if (doc != null) {
                if (doc.isFile()) {
                    DownloadUtils.cache.put(path, doc);
                    return doc;
                }
                // When the direct URI points at nothing, the file is created straight in the
                // parent's direct document, avoiding a walk when the parent already exists.
                if (!doc.exists() && create) {
                    DocumentFile parentDoc = resolveDirectDocument(context, root, file.getParentFile());
                    if (parentDoc != null && parentDoc.exists()) {
                        DocumentFile created = parentDoc.createFile("application/octet-stream", name);
                        if (created != null) {
                            DownloadUtils.cache.put(path, created);
                            return created;
                        }
                    }
                }
            }
            // The parent is first resolved without creating anything, so existing folders are
            // found, and only on failure are missing folders created.
            DocumentFile result = resolveDocumentDir(context, parentFile, false, skipCache);
            if (result == null && create) {
                result = resolveDocumentDir(context, parentFile, create, skipCache);
            }
            if (result != null) {
                DocumentFile child = result.findFile(name);
                if (child != null) {
                    // An existing entry with this name that is a directory makes the result null
                    // instead of creating a second entry.
                    if (child.isFile()) {
                        result = child;
                    } else {
                        result = null;
                    }
                } else if (create) {
                    result = result.createFile("application/octet-stream", name);
                } else {
                    result = null;
                }
            }
            if (result != null) {
                DownloadUtils.cache.put(path, result);
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds a combined URI whose tree part comes from root and whose document part comes from
     * file. With root /storage/sd/Download, file /storage/sd/Download/a b.bin and volume (sd,
     * /storage/sd), it gives .../tree/sd%3ADownload/document/sd%3ADownload%2Fa%20b.bin.
     */
    public static Uri buildDocumentUri(Context context, String root, File file) {
        try {
            if (DownloadUtils.isEmpty(root)) {
                return null;
            }
            String[] parts = DownloadUtils.trimLeading(file.getAbsolutePath(), "/").split("/", -1);
            Pair<String, String> volume = findVolume(context, root, parts);
            if ((volume == null || DownloadUtils.isEmpty(volume.first)) && parts.length >= 2 && !DownloadUtils.isEmpty(parts[0])
                    && !DownloadUtils.isEmpty(parts[1]) && parts[0].equals("storage") && !parts[1].equals("primary")
                    && !parts[1].equals("emulated")) {
                volume = new Pair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
            }
            if (volume != null && !DownloadUtils.isEmpty(volume.first)) {
                StringBuilder documentPath = new StringBuilder();
                StringBuilder treePath = new StringBuilder();
                if (TextUtils.isEmpty(volume.second) || !file.getAbsolutePath().equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && file.getAbsolutePath().startsWith(volume.second + "/")) {
                        documentPath.append(file.getAbsolutePath().replaceFirst(volume.second + "/", ""));
                    } else {
                        boolean found = false;
                        for (String part : parts) {
                            if (!found && part.equals(volume.first)) {
                                found = true;
                            } else if (found) {
                                if (documentPath.length() > 0) {
                                    documentPath.append("/");
                                }
                                documentPath.append(part);
                            }
                        }
                    }
                }
                // The tree part follows the same three cases as the document part, but is applied
                // to root: equal to the volume gives empty, under the volume strips the prefix,
                // otherwise takes the segments after the volume id.
                if (TextUtils.isEmpty(volume.second) || !root.equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && root.startsWith(volume.second + "/")) {
                        treePath.append(root.replaceFirst(volume.second + "/", ""));
                    } else {
                        String[] rootParts = DownloadUtils.trimLeading(root, "/").split("/", -1);
                        boolean found = false;
                        for (String part : rootParts) {
                            if (!found && part.equals(volume.first)) {
                                found = true;
                            } else if (found) {
                                if (treePath.length() > 0) {
                                    treePath.append("/");
                                }
                                treePath.append(part);
                            }
                        }
                    }
                }
                return Uri.parse("content://com.android.externalstorage.documents/tree/" + volume.first + "%3A"
                        + treePath.toString().replace("/", "%2F").replace(" ", "%20") + "/document/" + volume.first
                        + "%3A" + documentPath.toString().replace("/", "%2F").replace(" ", "%20"));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first storage path, then the first volume path, that equals the canonical path
     * or contains it as a whole leading segment. Symlinks are resolved first, so a linked path
     * matches its real root.
     */
    public static String findStorageRoot(Context context, File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        for (String root : DownloadUtils.getStoragePaths(context, false)) {
            if (canonicalPath.equals(root) || canonicalPath.startsWith(root + "/")) {
                return root;
            }
        }
        for (String root : DownloadUtils.getVolumePaths(context, false)) {
            if (canonicalPath.equals(root) || canonicalPath.startsWith(root + "/")) {
                return root;
            }
        }
        // Last resort: a path with exactly two slashes under /storage, such as /storage/sd, counts
        // as its own root, while /storage/sd/a does not.
        if (canonicalPath.startsWith("/storage/") && DownloadUtils.countChar(canonicalPath, '/') == 2) {
            return canonicalPath;
        }
        return null;
    }

    /**
     * Expects segments tree, tree id, document, document id; getPathSegments decodes each segment,
     * so %2F inside the id comes back as "/". Any other shape throws IllegalArgumentException.
     */
    public static String getDocumentId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 4 || !"document".equals(pathSegments.get(2))) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return pathSegments.get(3);
    }

    /**
     * Returns a DocumentFile that answers for file directly, without walking the tree, even when
     * no such document exists; callers must check exists, isFile or isDirectory. Failing
     * reflection or URI building gives null.
     */
    public static DocumentFile resolveDirectDocument(Context context, String root, File file) {
        try {
            Uri uri = buildDocumentUri(context, root, file);
            if (uri != null) {
                // The tree document of root is created only as a carrier whose uri field is
                // replaced below.
                DocumentFile doc = DocumentFile.fromTreeUri(context, buildTreeUri(context, root, new File(root)));
                if (doc != null) {
                    // point the tree document straight at the file's own document uri
                    Field uriField = doc.getClass().getDeclaredField("mUri");
                    uriField.setAccessible(true);
                    uriField.set(doc, uri);
                }
                return doc;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * The first path's category decides the test: internal needs the second to be internal too,
     * external needs it external, and otherwise both must give the same non-empty volume id from
     * their document URIs. Any error means false.
     */
    public static boolean isSameVolume(StorageFile first, StorageFile second) {
        try {
            if (DownloadUtils.isInternalStoragePath(DownloadUtils.getAppContext(), first.getPath())) {
                return DownloadUtils.isInternalStoragePath(DownloadUtils.getAppContext(), second.getPath());
            }
            if (DownloadUtils.isExternalStoragePath(DownloadUtils.getAppContext(), first.getPath())) {
                return DownloadUtils.isExternalStoragePath(DownloadUtils.getAppContext(), second.getPath());
            }
            String uuid = getVolumeUuid(first.file);
            if (!TextUtils.isEmpty(uuid)) {
                String otherUuid = getVolumeUuid(second.file);
                if (!TextUtils.isEmpty(otherUuid) && uuid.equals(otherUuid)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pulls the volume id out of an externalstorage tree URI: 53 is the length of the tree prefix,
     * and the id ends at the first encoded colon. For .../tree/sd%3ADownload this is sd.
     * File-scheme documents give null.
     */
    public static String getVolumeUuid(File file) {
        DocumentFile doc = findDocument(file);
        if (doc != null) {
            String uri = doc.getUri().toString();
            if (uri.startsWith("content://com.android.externalstorage.documents/tree/")) {
                String rest = uri.substring(53);
                int indexOf = rest.indexOf("%3A");
                if (indexOf != -1) {
                    String uuid = rest.substring(0, indexOf);
                    // An id that still holds "%" is treated as not a plain volume id and is not
                    // returned.
                    if (!uuid.contains("%")) {
                        return uuid;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For tree id sd:Music this returns sd; an id of only ":" splits to no elements and gives
     * null.
     */
    public static String getVolumeIdFromTreeUri(Uri uri) {
        String[] parts = getTreeDocumentId(uri).split(":");
        if (parts.length > 0) {
            return parts[0];
        }
        return null;
    }

    /**
     * Walks StorageManager.getVolumeList by reflection and returns (uuid, path) for the first
     * volume whose path equals root or equals the first two path segments, such as /storage/sd.
     * The uuid may be null, which callers treat as no volume.
     */
    public static Pair<String, String> findVolume(Context context, String root, String[] parts) {
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getUuid = volumeClass.getMethod("getUuid");
            Method getPath = volumeClass.getMethod("getPath");
            Object volumes = getVolumeList.invoke(storageManager);
            int length = Array.getLength(volumes);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumes, i);
                String path = (String) getPath.invoke(volume);
                if (path != null) {
                    if (path.equals(root)) {
                        return new Pair<>((String) getUuid.invoke(volume), path);
                    }
                    if (parts.length > 1 && path.equals("/" + parts[0] + "/" + parts[1])) {
                        return new Pair<>((String) getUuid.invoke(volume), path);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Matches "primary" to the primary volume and any other id to the volume with that uuid. An
     * unmatched id other than primary or emulated maps to /storage/<id>; a null id ends in null
     * through the caught exception.
     */
    public static String getVolumePath(StorageManager manager, String volumeId) {
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = manager.getClass().getMethod("getVolumeList");
            Method getUuid = volumeClass.getMethod("getUuid");
            Method getPath = volumeClass.getMethod("getPath");
            Method isPrimary = volumeClass.getMethod("isPrimary");
            Object volumes = getVolumeList.invoke(manager);
            int length = Array.getLength(volumes);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumes, i);
                String uuid = (String) getUuid.invoke(volume);
                if ((Boolean) isPrimary.invoke(volume) && "primary".equals(volumeId)) {
                    return (String) getPath.invoke(volume);
                }
                if (uuid != null && uuid.equals(volumeId)) {
                    return (String) getPath.invoke(volume);
                }
            }
            if (!volumeId.equals("primary") && !volumeId.equals("emulated")) {
                return new File("/storage", volumeId).getAbsolutePath();
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Turns a content URI into a local path. A readable path is returned as is, and any
     * non-torrent result, even unreadable or null, is returned too. An unreadable .torrent is
     * copied to the torrent cache under its info hash so a readable file exists.
     */
    public static String getLocalPath(Context context, Uri uri) {
        try {
            String path = getPathFromUri(context, uri, true);
            if (path != null && new StorageFile(path).canRead()) {
                return path;
            }
            if (!uri.toString().toLowerCase().endsWith(".torrent")
                    && (path == null || !path.toLowerCase().endsWith(".torrent"))) {
                return path;
            }
            // unreadable torrent: keep a local copy named after its info hash
            byte[] data = readFully(context.getContentResolver().openInputStream(uri));
            // The torrent data is decoded here only to get its info hash, which names the cache
            // copy; a file that fails to decode ends in null.
            StorageFile copy = new StorageFile(DownloadUtils.getTorrentCachePath(context, TorrentInfo.bdecode(data).infoHash().toString()));
            copy.writeBytes(data);
            return copy.getPath();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Maps content URIs from the externalstorage provider to paths; other schemes and a null uri
     * give null. queryFallback lets URIs whose volume can't be found be resolved by querying the
     * provider instead.
     */
    public static String getPathFromUri(Context context, Uri uri, boolean queryFallback) {
        if (uri != null) {
            try {
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {
                    String volumePath;
                    // URIs without a leading tree segment make getTreeDocumentId throw, and they
                    // fall back to the provider query here.
                    try {
                        volumePath = getVolumePath((StorageManager) context.getSystemService("storage"), getVolumeIdFromTreeUri(uri));
                    } catch (Throwable e) {
                        return queryFallback ? queryDataPath(context, uri) : null;
                    }
                    if (DownloadUtils.isEmpty(volumePath)) {
                        return queryFallback ? queryDataPath(context, uri) : null;
                    }
                    String path = DownloadUtils.trimTrailing(volumePath, File.separator);
                    List<String> pathSegments = uri.getPathSegments();
                    // For .../tree/sd%3A/document/sd%3AMusic%2Fa.mp3 the segments are [tree, sd:,
                    // document, sd:Music/a.mp3], giving /storage/sd/Music/a.mp3 when the volume
                    // path is /storage/sd. Any further segments are appended as subfolders.
                    if (pathSegments.size() >= 4 && "document".equals(pathSegments.get(2))) {
                        String[] parts = pathSegments.get(3).split(":");
                        if (parts.length >= 2 && !DownloadUtils.isEmpty(parts[1])) {
                            String relative = parts[1];
                            for (int i = 4; i < pathSegments.size(); i++) {
                                relative = relative + File.separator + pathSegments.get(i);
                            }
                            String separator = File.separator;
                            return path + separator + DownloadUtils.trimLeading(relative, separator);
                        }
                        // A document id with nothing after its colon gives null rather than the
                        // volume path.
                        return null;
                    }
                    // A tree-only URI gets the tree id's relative part appended; without one, the
                    // bare volume path is returned.
                    if (pathSegments.size() >= 2) {
                        if ("tree".equals(pathSegments.get(0))) {
                            String[] parts = pathSegments.get(1).split(":");
                            if (parts.length > 1) {
                                String relative = "";
                                String[] names = parts[1].split("/");
                                for (String name : names) {
                                    relative = relative + File.separator + name;
                                }
                                String separator = File.separator;
                                path = path + separator + DownloadUtils.trimLeading(relative, separator);
                            }
                        }
                    }
                    return path;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the first row of the provider's answer, preferring the _data column. It otherwise uses
     * _display_name and tries to locate that name in the two storage roots; the cursor is always
     * closed.
     */
    public static String queryDataPath(Context context, Uri uri) throws Exception {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            cursor.moveToFirst();
            String path = null;
            int columnIndex = cursor.getColumnIndex("_data");
            if (columnIndex != -1) {
                path = cursor.getString(columnIndex);
            }
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
            // getColumnIndexOrThrow throws when the provider has no display name, and that
            // exception leaves the method.
            path = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
            try {
                if (path.contains("/")) {
                    return path;
                }
                // Trace: uri path /x/Download/a.txt with name a.txt is trimmed to
                // x/Download/a.txt, which ends with /a.txt, so relative is /Download/a.txt.
                String uriPath = DownloadUtils.trimLeading(uri.getPath(), "/");
                if (!uriPath.endsWith("/" + path)) {
                    return path;
                }
                String relative = uriPath.substring(uriPath.indexOf('/'));
                String firstRoot = DownloadUtils.getStorageRoot(context, false);
                String secondRoot = DownloadUtils.getStorageRoot(context, true);
                boolean inFirst = !TextUtils.isEmpty(firstRoot) && new StorageFile(firstRoot + relative).exists();
                boolean inSecond = !TextUtils.isEmpty(secondRoot) && new StorageFile(secondRoot + relative).exists();
                // A full path is returned only when exactly one root holds the file; both or
                // neither leave the bare display name.
                if (inFirst && inSecond) {
                    return path;
                }
                if (inFirst) {
                    return firstRoot + relative;
                }
                if (!inSecond) {
                    return path;
                }
                return secondRoot + relative;
            } catch (Throwable e) {
                return path;
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Expects the first segment to be tree and returns the decoded second one; otherwise throws
     * IllegalArgumentException.
     */
    public static String getTreeDocumentId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 2 || !"tree".equals(pathSegments.get(0))) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return pathSegments.get(1);
    }

    public static String getFilePath(Context context, Uri uri) {
        return getPathFromUri(context, uri, true);
    }

    public File getFile() {
        return file;
    }

    /**
     * Equal to another instance or to a raw File with the same abstract path; paths are not made
     * canonical, so two spellings of one file differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o instanceof StorageFile) {
            StorageFile other = (StorageFile) o;
            return file.equals(other.file);
        } else if (o instanceof File) {
            return file.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    public String getPath() {
        return this.file.getAbsolutePath();
    }

    /**
     * Decodes through the plain path only, with no document fallback; a missing or undecodable
     * file gives null.
     */
    public Bitmap decodeBitmap() {
        Bitmap bitmap = null;

        try {
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Throwable ignore) {
        }

        return bitmap;
    }

    /**
     * Tries a plain delete, then on API 21 and later the document delete, then on API 19 the
     * descriptor delete. The cache entry is dropped only after the plain or document delete
     * succeeds.
     */
    public boolean delete() {
        if (file.delete()) {
            try {
                DownloadUtils.cache.remove(file.getAbsolutePath());
            } catch (Throwable ignore) {
            }
            return true;
        }

        // On API 21 and later the method ends here, whatever the document delete returns.
        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null && doc.delete()) {
                try {
                    DownloadUtils.cache.remove(file.getAbsolutePath());
                } catch (Throwable ignore) {
                }
                return true;
            }
            return false;
        }

        if (legacyDevice) {
            try {
                return new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).delete();
            } catch (Throwable ignore) {
            }
        }

        return false;
    }

    /**
     * Deletes through the plain file only, without the document fallback of delete().
     */
    public boolean fastDelete() {
        if (file.delete()) {
            try {
                DownloadUtils.cache.remove(file.getAbsolutePath());
            } catch (Throwable ignore) {
            }
            return true;
        }
        return false;
    }

    /**
     * Plain check first, then on API 21 and later a document lookup; no API 19 descriptor check is
     * made, and errors count as missing.
     */
    public boolean exists() {
        boolean result = false;

        try {
            if (file.exists()) {
                result = true;
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
                    if (doc != null && doc.exists()) {
                        result = true;
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        return result;
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    /**
     * Streams src into dst in 16 KiB chunks with dst opened in mode w. Both streams are closed in
     * finally, and any failure returns false, leaving whatever was written.
     */
    public final boolean copyDocument(Context context, DocumentFile src, DocumentFile dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = openDocumentInput(DownloadUtils.getAppContext(), src);
            out = openDocumentOutput(context, dst, "w");

            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * Same copy loop over raw descriptors from DocumentDescriptor.openFd, each adopted so that its
     * stream owns and closes it.
     */
    public final boolean copyDescriptor(Context context, DocumentDescriptor src, DocumentDescriptor dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new SyncedInputStream(ParcelFileDescriptor.adoptFd(src.openFd(context, "r")));
            out = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(dst.openFd(context, "w")));

            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * Checks in order: plain writability, then on API 21 and later the document's flag, then on
     * API 19 a probe write.
     */
    public boolean canWrite() {
        if (file.canWrite()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null && doc.canWrite()) {
                return true;
            }
            return false;
        }

        if (legacyDevice) {
            DocumentDescriptor descriptor = null;
            OutputStream stream = null;
            try {
                // The probe treats this path as a folder: it creates a file named with the current
                // time in milliseconds and .txt inside it, and counts opening it for writing as
                // writable. The finally block closes and deletes the probe.
                descriptor = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, new File(file.getAbsolutePath(), System.currentTimeMillis() + ".txt"));
                stream = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(descriptor.openFd(DownloadUtils.getAppContext(), "w")));
                return true;
            } catch (Exception ignore) {
            } finally {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
                try {
                    descriptor.delete();
                } catch (Exception ignore) {
                }
            }
        }

        return false;
    }

    /**
     * A missing path counts as deleted. A directory is emptied depth-first before the final
     * delete, whose result is returned.
     */
    public boolean deleteAll() {
        try {
            if (!exists()) {
                return true;
            }

            if (isDirectory()) {
                deleteTree(this);
            }

            return delete();
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Empties a directory but keeps the directory itself; for a regular file or a missing path
     * nothing happens.
     */
    public void deleteDirContents() {
        if (exists() && isDirectory()) {
            deleteTree(this);
        }
    }

    public boolean moveTo(File dest) {
        return moveFile(file, dest);
    }

    public boolean moveFile(File source, File dest) {
        try {
            // Paths that resolve to the same canonical file count as moved without doing anything.
            if (source.getCanonicalPath().equals(dest.getCanonicalPath()))
                return true;
            // if a plain move works, no other method is tried
            DownloadUtils.moveFile(source, dest);
            return true;
        } catch (Throwable ignore) {
        }

        // The fallback opens the source without creating it and the destination with creation,
        // then copies through their descriptors.
        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile srcDoc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), source, false, false);
            DocumentFile dstDoc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), dest, true, false);

				if (srcDoc == null)
					return false;
				if (dstDoc == null)
					return false;

            return copyDocument(DownloadUtils.getAppContext(), srcDoc, dstDoc);
				
        } else if (legacyDevice) {
            try {
                DocumentDescriptor src = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, source);
                DocumentDescriptor dst = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, dest);
                return copyDescriptor(DownloadUtils.getAppContext(), src, dst);
            } catch (Throwable ignore) {
            }
        }

        return false;
    }

    public String computeMd5(AtomicBoolean interrupt) {
        return computeDigest("MD5", interrupt);
    }

    /**
     * Hashes the file with the named MessageDigest algorithm and returns it as hex. Directories,
     * files that can't be opened, a set interrupt flag and any error all give N/A.
     */
    public String computeDigest(String algorithm, AtomicBoolean interrupt) {
        String result = "N/A";

        if (isDirectory()) {
            return result;
        }

        InputStream in = null;

        try {
            in = new FileInputStream(file);
        } catch (Exception ignore) {
        }

        try {
            // The document route is tried only when the plain FileInputStream could not be opened.
            if (Build.VERSION.SDK_INT >= 21 && in == null) {
                DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, false, false);
                if (doc != null) {
                    in = openDocumentInput(DownloadUtils.getAppContext(), doc);
                }
            }
        } catch (Exception ignore) {
        }

        if (in == null) {
            return result;
        }

        try {
            byte[] buf = new byte[8192];
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            int offset = 0;
            while ((offset = in.read(buf)) != -1) {
                // The flag is checked after every 8 KiB read, so setting it stops the hash within
                // one buffer and discards the partial digest.
                if (interrupt.get()) {
                    return result;
                }
                digest.update(buf, 0, offset);
            }

            byte[] hash = digest.digest();
            // Each byte gives two hex characters, high nibble first; the mask makes negative bytes
            // work, so byte -1 gives (-1 >> 4) & 0xf = 15 for both digits. 32 characters fit a
            // 16-byte MD5 digest exactly.
            StringBuilder sb = new StringBuilder(32);
            for (byte b : hash) {
                sb.append(DownloadUtils.HEX_DIGITS[(b >> 4) & 0xf]); // high nibble
                sb.append(DownloadUtils.HEX_DIGITS[b & 0xf]);        // low nibble
            }
            result = sb.toString();
        } catch (Exception ignore) {
        } finally {
            DownloadUtils.closeQuietly(in);
        }
        return result;
    }

    /**
     * Plain check, then the document's flag on API 21 and later; there is no API 19 fallback.
     */
    public boolean canRead() {
        if (file.canRead()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null && doc.canRead()) {
                return true;
            }
        }

        return false;
    }

    public String getParent() {
        return file.getParent();
    }

    public File getParentFile() {
        return file.getParentFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getNameWith(String ext) {
        return DownloadUtils.joinNames(getName(), ext);
    }

    /**
     * The fallbacks run only when FileInputStream throws. Failures there are silent apart from an
     * IOException from openDocumentInput, so null can come back without an exception.
     */
    public InputStream openInputStream() throws IOException {
        InputStream result = null;
        try {
            result = new FileInputStream(file);
        } catch (Exception ignore) {
            if (Build.VERSION.SDK_INT >= 21 && result == null) {
                DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, false, false);
                if (doc != null) {
                    result = openDocumentInput(DownloadUtils.getAppContext(), doc);
                }
            }

            if (legacyDevice) {
                try {
                    result = new SyncedInputStream(ParcelFileDescriptor.adoptFd(new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), "r")));
                } catch (Throwable ignored) {
                }
            }
        }

        return result;
    }

    /**
     * gzip wraps the stream in GZIPInputStream. deflate uses an Inflater in nowrap mode, which
     * expects raw deflate data without a zlib header. Any other encoding returns the stream
     * unchanged.
     */
    public InputStream openInputStream(String contentEncoding) throws IOException {
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            return new GZIPInputStream(openInputStream());
        } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
            return new InflaterInputStream(openInputStream(), new Inflater(true));
        }
        return openInputStream();
    }

    /**
     * FileOutputStream truncates an existing file. The document fallback creates a missing file
     * and opens it in mode w, and null comes back when every route fails.
     */
    public OutputStream openOutputStream() throws IOException {
        OutputStream result = null;
        try {
            result = new FileOutputStream(file);
        } catch (Exception ignore) {
            if (Build.VERSION.SDK_INT >= 21 && result == null) {
                DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, true, false);
                if (doc != null) {
                    result = openDocumentOutput(DownloadUtils.getAppContext(), doc, "w");
                }
            }

            if (legacyDevice) {
                try {
                    result = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), "w")));
                } catch (Throwable ignored) {
                }
            }
        }
        return result;
    }

    /**
     * The plain open is read-write in both cases, and write only adds MODE_CREATE. The document
     * fallback, by contrast, creates a missing file whatever write is and opens it in mode rw.
     */
    public ParcelFileDescriptor openFileDescriptor(boolean write) throws Exception {
        ParcelFileDescriptor result = null;
        try {
            result = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | (write ? ParcelFileDescriptor.MODE_CREATE : 0));
        } catch (Exception ignore) {
        }

        if (result == null && Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, true, false);
            if (doc != null) {
                return DownloadUtils.getAppContext().getContentResolver().openFileDescriptor(doc.getUri(), "rw");
            }
        }

        if (result == null && legacyDevice) {
            result = ParcelFileDescriptor.adoptFd(new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), "rw"));
        }
        return result;
    }

    /**
     * Files under the app's data directory get a FileProvider URI with authority
     * <package>.provider. Below API 24 that directory is taken as /data/data/<package>.
     */
    @SuppressLint("SdCardPath")
    public Uri getFileUri() {
        Uri result = null;

        try {
            File internalDir = Build.VERSION.SDK_INT >= 24 ? DownloadUtils.getAppContext().getDataDir() : new File("/data/data/" + DownloadUtils.getAppContext().getPackageName());
            if (file.getCanonicalPath().startsWith(internalDir.getCanonicalPath() + "/")) {
                result = FileProvider.getUriForFile(DownloadUtils.getAppContext(), DownloadUtils.getAppContext().getPackageName() + ".provider", file);
                if (result != null) {
                    return result;
                }
            }
        } catch (Throwable ignore) {
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
                if (doc != null) {
                    // On API 24 and later a file-scheme document is returned as the bare absolute
                    // path parsed as a URI, with no scheme.
                    if (Build.VERSION.SDK_INT >= 24 && doc.getUri().getScheme() != null && doc.getUri().getScheme().equals("file")) {
                        return Uri.parse(file.getAbsolutePath());
                    }
                    return doc.getUri();
                }
            }

            if (Build.VERSION.SDK_INT >= 24) {
                return Uri.parse(file.getAbsolutePath());
            }
            return Uri.fromFile(file);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Plain check first, then on API 21 and later the document type; errors from the lookup are
     * caught inside resolveDocument.
     */
    public boolean isFile() {
        boolean result;

        result = file.isFile();
        if (result) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null && doc.isFile()) {
                return true;
            }
        }

        return false;
    }

    public boolean isDirectory() {
        if (file.isDirectory()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null && doc.isDirectory()) {
                return true;
            }
        }

        return false;
    }

    public Uri getUri() {
        return getUri(false);
    }

    /**
     * Like getFileUri, but file-scheme documents and the API 24 fallback become FileProvider URIs.
     * skipCache forces a fresh document lookup, as renameTo needs after moving things.
     */
    @SuppressLint("SdCardPath")
    public Uri getUri(boolean skipCache) {
        Uri result = null;

        try {
            File internalDir = Build.VERSION.SDK_INT >= 24 ? DownloadUtils.getAppContext().getDataDir() : new File("/data/data/" + DownloadUtils.getAppContext().getPackageName());
            if (file.getCanonicalPath().startsWith(internalDir.getCanonicalPath() + "/")) {
                result = FileProvider.getUriForFile(DownloadUtils.getAppContext(), DownloadUtils.getAppContext().getPackageName() + ".provider", file);
                if (result != null) {
                    return result;
                }
            }
        } catch (Throwable ignore) {
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, skipCache);
                if (doc != null) {
                    if (Build.VERSION.SDK_INT >= 24 && doc.getUri().getScheme() != null && doc.getUri().getScheme().equals("file")) {
                        return FileProvider.getUriForFile(DownloadUtils.getAppContext(), DownloadUtils.getAppContext().getPackageName() + ".provider", file);
                    }
                    return doc.getUri();
                }
            }

            if (Build.VERSION.SDK_INT >= 24) {
                return FileProvider.getUriForFile(DownloadUtils.getAppContext(), DownloadUtils.getAppContext().getPackageName() + ".provider", file);
            }
            return Uri.fromFile(file);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Opens the file for random access, read-only unless write is set. Failures end in
     * DownloadError code 119, or 120 when no document can be resolved even though the parent
     * folder is writable or absent.
     */
    public ChunkWriter openRandomAccess(Context context, boolean write) throws Exception {
        try {
            return new ChunkWriter(new RandomAccessFile(file.getAbsolutePath(), write ? "rw" : "r"));
        } catch (Exception ignore) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Creation is requested even in read mode, so a missing file is made here. The
                // descriptor is detached and adopted so the wrapping stream alone owns it.
                DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, true, false);
                if (doc != null) {
                    try {
                        ParcelFileDescriptor.AutoCloseOutputStream sink = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(context.getContentResolver().openFileDescriptor(doc.getUri(), write ? "rw" : "r").detachFd()));
                        return new ChunkWriter(new DescriptorRandomAccess(sink));
                    } catch (Exception e) {
                        throw new DownloadError(119, context.getString(R$string.ۦ۟ۗ));
                    }
                } else {
                    // On API 21 and later every route in this block returns or throws, so the API
                    // 19 branch below is reached only on older releases.
                    if (getParentFile() == null || new StorageFile(getParentFile()).canWrite()) {
                        throw new DownloadError(120, context.getString(R$string.ۦۘ۫));
                    }
                    throw new DownloadError(119, context.getString(R$string.ۦ۟ۗ));
                }
            }

            if (legacyDevice) {
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream sink = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), write ? "rw" : "r")));
                    return new ChunkWriter(new DescriptorRandomAccess(sink));
                } catch (Throwable ignored) {
                    throw new DownloadError(119, context.getString(R$string.ۦ۟ۗ));
                }
            }
            throw new DownloadError(119, context.getString(R$string.ۦ۟ۗ));
        }
    }

    /**
     * @noinspection ResultOfMethodCallIgnored
     */
    public boolean writeBytes(byte[] buffer) {
        // A null buffer fails at once. Otherwise the parent folder is made sure of before the
        // plain write, and on failure the document or descriptor route writes the whole buffer in
        // mode w.
        if (buffer == null) {
            return false;
        }

        try {
            new StorageFile(getParentFile()).ensureDirectory();
            DownloadUtils.writeBytesToFile(file, buffer);
            return true;
        } catch (Exception ignore) {
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, true, false);
            if (doc != null) {
                return copyBytes(DownloadUtils.getAppContext(), doc, buffer);
            }
        } else if (legacyDevice) {
            try {
                DocumentDescriptor dst = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file);
                return copyBytes(DownloadUtils.getAppContext(), dst, buffer);
            } catch (Throwable ignore) {
            }
        }

        return false;
    }

    /**
     * Returns the byte count written, or -1 for a null buffer or a failed write.
     */
    public int writeAndGetLength(byte[] buffer) {
        if (writeBytes(buffer)) {
            return buffer.length;
        }
        return -1;
    }

    /**
     * A regular file is deleted. For a folder, each child is deleted after any folder child has
     * been emptied recursively, while the folder itself is left for the caller, as deleteAll does.
     */
    public final void deleteTree(StorageFile storage) {
        try {
            if (storage.isFile()) {
                storage.delete();
            } else {
                List<StorageFile> list = storage.listChildren();
                if (list != null) {
                    for (StorageFile child : list) {
                        if (child.isDirectory()) {
                            deleteTree(child);
                        }
                        child.delete();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public byte[] readBytes() {
        byte[] result = null;
        InputStream in = null;

        try {
            // The array is sized from getLength before the file is opened, and its length is cast
            // to int. A length of zero yields an empty array without reading, and a shorter file
            // leaves trailing zero bytes.
            result = new byte[(int) getLength(false)];

            try {
                in = new FileInputStream(file.getAbsolutePath());
            } catch (Exception ignore) {
                if (Build.VERSION.SDK_INT >= 21) {
                    DocumentFile src = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, false, false);
                    if (src != null) {
                        in = openDocumentInput(DownloadUtils.getAppContext(), src);
                    }
                }

                if (legacyDevice) {
                    try {
                        SyncedInputStream source = new SyncedInputStream(ParcelFileDescriptor.adoptFd(new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), "r")));
                        in = source;
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (in != null) {
                // Reads until the buffer is full or the stream ends.
                int total = 0;
                int read;
                while (total < result.length && (read = in.read(result, total, result.length - total)) != -1) {
                    total += read;
                }
            } else {
                // No stream could be opened by any route, so there is nothing to return.
                return null;
            }
        } catch (Exception ignore) {
            result = null;
        } finally {
            DownloadUtils.closeQuietly(in);
        }
        return result;
    }

    /**
     * Writes the whole array to dst, opened in mode w, in 16 KiB chunks; any failure gives false.
     */
    public final boolean copyBytes(Context context, DocumentFile dst, byte[] data) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new ByteArrayInputStream(data);
            out = openDocumentOutput(context, dst, "w");

            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * Same as the document version but writes through a descriptor from DocumentDescriptor.openFd.
     */
    public final boolean copyBytes(Context context, DocumentDescriptor dst, byte[] data) {
        ByteArrayInputStream in = null;
        OutputStream out = null;

        try {
            in = new ByteArrayInputStream(data);
            out = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(dst.openFd(context, "w")));

            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * @noinspection ResultOfMethodCallIgnored
     */
    public boolean renameTo(String fileName) {
        boolean result = false;
        try {
            DownloadUtils.cache.remove(file.getAbsolutePath());
            File dest = null;
            if (fileName.startsWith("/")) {
                dest = new File(fileName);
            }

            result = file.renameTo(fileName.startsWith("/") ? dest : new File(file.getParentFile(), fileName));
            if (result) {
                return true;
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // The document rename only changes a name, so it runs only when the destination
                // stays in the same folder. The lookup skips the cache and any existing target is
                // removed through the plain path.
                if (dest == null || dest.getParentFile().equals(file.getParentFile())) {
                    DocumentFile src = resolveDocument(DownloadUtils.getAppContext(), file, true);
                    if (src != null) {
                        if (dest != null) {
                            dest.delete();
                        } else {
                            new File(file.getParentFile(), fileName).delete();
                        }
                        result = src.renameTo(dest != null ? dest.getName() : fileName);
                        if (result) {
                            return true;
                        }
                    }
                }
                // On API 24 and later an absolute target in another folder is moved with
                // moveDocument from this folder's URI to the target folder's URI, then renamed
                // when the names differ. A failed move removes the target path.
                if (Build.VERSION.SDK_INT >= 24 && fileName.startsWith("/")) {
                    dest.delete();
                    // This local Uri named file hides the field only inside this block; the
                    // finally clause below still uses the field.
                    Uri file = DocumentsContract.moveDocument(DownloadUtils.getAppContext().getContentResolver(), getUri(true), new StorageFile(getParentFile()).getUri(true), new StorageFile(dest.getParentFile()).getUri(true));
                    if (file != null && !dest.getName().equals(getName())) {
                        file = DocumentsContract.renameDocument(DownloadUtils.getAppContext().getContentResolver(), file, dest.getName());
                    }
                    if (file != null) {
                        return true;
                    } else {
                        dest.delete();
                    }
                }
            }
        } catch (Throwable ignore) {
        } finally {
            DownloadUtils.cache.remove(file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Collects media paths with DownloadUtils.collectMediaFiles and asks the media scanner to
     * index them, with no MIME types and no callback; an empty list skips the scan.
     */
    public void scanMedia() {
        try {
            List<String> list = new ArrayList<>();
            DownloadUtils.collectMediaFiles(file, list);

            if (list.size() > 0) {
                MediaScannerConnection.scanFile(DownloadUtils.getAppContext(), list.toArray(new String[0]), null, null);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns a raw file descriptor that the caller must close, or -1. Mode w opens write-only
     * with creation, rw opens read-write with creation, and anything else opens read-only.
     */
    public int getFd(String mode) {
        int result = -1;

        try {
            int m = ParcelFileDescriptor.MODE_READ_ONLY;
            if ("w".equals(mode)) {
                m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE;
            } else if ("rw".equals(mode)) {
                m = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
            }

            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, m);
            if (pfd != null) {
                result = pfd.detachFd();
            }
        } catch (Throwable ignore) {
        }

        // The fallbacks run only for exactly r, w or rw, so another mode string such as wa gets
        // just the plain read-only attempt.
        if (result == -1 && ("r".equals(mode) || "w".equals(mode) || "rw".equals(mode))) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The document fallback creates a missing file even for mode r.
                DocumentFile doc = resolveDocumentOrCreate(DownloadUtils.getAppContext(), file, true, false);
                if (doc != null) {
                    try {
                        result = DownloadUtils.getAppContext().getContentResolver().openFileDescriptor(doc.getUri(), mode).detachFd();
                    } catch (Throwable ignore) {
                    }
                }
            }
            if (legacyDevice && result == -1) {
                try {
                    result = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).openFd(DownloadUtils.getAppContext(), mode);
                } catch (Throwable ignored) {
                }
            }
        }

        return result;
    }

    /**
     * A null filter lists everything. An unreadable folder returns null, while a readable path
     * that can't be listed, such as a regular file, gives an empty list.
     */
    public List<StorageFile> listFiles(FileFilter filter) {
        List<StorageFile> storages = null;

        try {
            if (filter == null) {
                return listChildren();
            }

            try {
                File[] files = file.listFiles(filter);
                if (files != null) {
                    storages = new ArrayList<>(files.length);
                    for (File f : files) {
                        storages.add(new StorageFile(f.getAbsolutePath()));
                    }
                    return storages;
                }

                if (file.canRead()) {
                    return new ArrayList<>(0);
                }
            } catch (Throwable ignore) {
            }
            // Below API 21 there is no document route, so storages is still null here.
            if (Build.VERSION.SDK_INT < 21) {
                return storages;
            }
            DocumentFile dirDoc = resolveDocumentDir(DownloadUtils.getAppContext(), file, false, false);
            if (dirDoc == null) {
                return storages;
            }

            DocumentFile[] docFiles = dirDoc.listFiles();
            storages = new ArrayList<>(docFiles.length);
            for (DocumentFile doc : docFiles) {
                // Each child URI is turned back into a filesystem path, and children whose path
                // can't be derived are skipped before the filter sees them.
                String path = getContentPath(doc.getUri());
                if (path != null) {
                    if (filter.accept(new File(path))) {
                        storages.add(new StorageFile(path));
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return storages;
    }

    /** The names of the children of this folder; empty when it can't be listed. */
    public Set<String> listFileNames() {
        List<StorageFile> children = listChildren();
        // Children with the same name collapse into one entry, and an unlistable folder gives an
        // empty set rather than null.
        Set<String> names = new HashSet<>(children == null ? 0 : children.size());
        if (children != null) {
            for (StorageFile child : children) {
                names.add(child.getName());
            }
        }
        return names;
    }

    /**
     * Same listing as listFiles without a filter: plain listing first, then on API 21 and later
     * the document children mapped back to paths; null when nothing can list the folder.
     */
    public List<StorageFile> listChildren() {
        List<StorageFile> storages = null;

        try {
            try {
                File[] files = file.listFiles();
                if (files != null) {
                    storages = new ArrayList<>(files.length);
                    for (File f : files) {
                        storages.add(new StorageFile(f.getAbsolutePath()));
                    }
                    return storages;
                }

                if (file.canRead()) {
                    return new ArrayList<>(0);
                }
            } catch (Throwable ignore) {
            }
            if (Build.VERSION.SDK_INT < 21) {
                return storages;
            }
            DocumentFile dirDoc = resolveDocumentDir(DownloadUtils.getAppContext(), file, false, false);
            if (dirDoc == null) {
                return storages;
            }

            DocumentFile[] docFiles = dirDoc.listFiles();
            storages = new ArrayList<>(docFiles.length);
            for (DocumentFile doc : docFiles) {
                String path = getContentPath(doc.getUri());
                if (path != null) {
                    storages.add(new StorageFile(path));
                }
            }
        } catch (Exception ignore) {
        }
        return storages;
    }

    /**
     * Drops the document looked up for this path, so the next access resolves it again.
     */
    public void release() {
        DownloadUtils.cache.remove(getPath());
    }

    /**
     * True when the file can't be written through its path and is reached through a document
     * URI of the storage framework instead.
     */
    public boolean isUri() {
        return !file.canWrite() && findDocument(file) != null;
    }

    /**
     * True when the file sits directly in the folder dir.
     */
    public boolean isInDirectory(String dir) {
        File parent = file.getParentFile();
        // Both sides are compared as absolute paths, so a relative dir is resolved against the
        // working directory and symlinks are not followed.
        return dir != null && parent != null && parent.getAbsolutePath().equals(new File(dir).getAbsolutePath());
    }

    public boolean matchesFile(String path) {
        // The given path is made absolute before comparing, but not canonical.
        return path != null && getPath().equals(new File(path).getAbsolutePath());
    }

    /**
     * The file's name with its extension replaced by ext.
     */
    public String getNewPath(String ext) {
        String name = getName();
        int dot = name.lastIndexOf('.');
        // Only a dot past the first character counts, so .nomedia keeps its whole name and
        // a.tar.gz passes a.tar on to joinNames.
        return DownloadUtils.joinNames(dot > 0 ? name.substring(0, dot) : name, ext);
    }

    /**
     * Any existing entry at the path, file or folder, counts as success. Otherwise the plain
     * mkdirs is tried, then the document walk with creation on API 21 and later, or the descriptor
     * on API 19.
     */
    public boolean ensureDirectory() {
        boolean result = false;
        if (!exists()) {
            if (file.mkdirs()) {
                result = true;
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    DocumentFile dir = resolveDocumentDir(DownloadUtils.getAppContext(), file, true, false);
                    result = dir != null;
                } else if (legacyDevice) {
                    try {
                        result = new DocumentDescriptor(DownloadUtils.getAppContext(), rootPath, file).ensureDir();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    public final InputStream openDocumentInput(Context context, DocumentFile doc) throws IOException {
        // The provider's descriptor is detached and adopted anew, so the returned stream owns the
        // fd, and closing it syncs and then closes it.
        return new SyncedInputStream(ParcelFileDescriptor.adoptFd(context.getContentResolver().openFileDescriptor(doc.getUri(), "r").detachFd()));
    }

    public final OutputStream openDocumentOutput(Context context, DocumentFile doc, String mode) throws IOException {
        // Same ownership transfer for writing, opened with the given mode such as w.
        return new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(context.getContentResolver().openFileDescriptor(doc.getUri(), mode).detachFd()));
    }

    /**
     * Parses every child name with DownloadUtils.parseId into a set, so repeated ids collapse.
     * Plain listing comes first, then the document listing; an unreadable folder gives an empty
     * set.
     */
    public Set<Integer> listIds() {
        try {
            File[] files = file.listFiles();
            if (files != null) {
                Set<Integer> ids = new HashSet<>(files.length);
                for (File child : files) {
                    ids.add(DownloadUtils.parseId(child.getName()));
                }
                return ids;
            }

            if (file.canRead()) {
                return new HashSet<>(0);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                DocumentFile dirDoc = resolveDocumentDir(DownloadUtils.getAppContext(), file, false, false);
                if (dirDoc == null) {
                    return new HashSet<>(0);
                }

                DocumentFile[] docFiles = dirDoc.listFiles();
                Set<Integer> result = new HashSet<>(docFiles.length);
                for (DocumentFile doc : docFiles) {
                    // Documents without a name are skipped rather than passed to parseId.
                    if (doc != null && doc.getName() != null) {
                        result.add(DownloadUtils.parseId(doc.getName()));
                    }
                }
                return result;
            }
        } catch (Exception ignore) {
        }
        return new HashSet<>(0);
    }

    /**
     * Sums file lengths recursively. A cancellation seen at any level makes that level return 0,
     * and each enclosing level returns 0 on its next check, though a level whose loop has already
     * ended keeps its partial sum.
     */
    public long getTotalSize(CancelSignal signal) {
        long result = 0;
        if (isDirectory()) {
            List<StorageFile> files = listChildren();
            if (files != null) {
                for (StorageFile file : files) {
                    if (signal != null && signal.isCancelled()) {
                        return 0;
                    }
                    result += file.getTotalSize(signal);
                }
            }
        } else {
            result = getLength(false);
        }
        return result;
    }

    /**
     * force reads the plain length only, which is 0 for a missing file. Otherwise a plain length
     * of 0, whether the file is empty, missing or unreachable, triggers a document lookup whose
     * length is returned.
     */
    public long getLength(boolean force) {
        if (force) {
            return file.length();
        }

        long result = file.length();
        if (result > 0) {
            return result;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null) {
                return doc.length();
            }
        }

        return 0;
    }

    /**
     * Same rule as getLength: with force only the plain value is read, otherwise a plain 0 falls
     * back to the document's timestamp.
     */
    public long getLastModified(boolean force) {
        if (force) {
            return file.lastModified();
        }

        long result = file.lastModified();
        if (result > 0) {
            return result;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile doc = resolveDocument(DownloadUtils.getAppContext(), file, false);
            if (doc != null) {
                return doc.lastModified();
            }
        }

        return 0;
    }

    /**
     * Input stream over an adopted descriptor that flushes the descriptor to storage before
     * closing it; all the stream helpers above hand out this type for reading.
     */
    public static final class SyncedInputStream extends ParcelFileDescriptor.AutoCloseInputStream {
        public SyncedInputStream(ParcelFileDescriptor fd) {
            super(fd);
        }

        @Override
        public void close() throws IOException {
            // The sync must come before super.close, because closing releases the descriptor that
            // getFD returns; a failed sync is ignored so that closing still happens.
            syncFd();
            super.close();
        }

        public final void syncFd() {
            try {
                getFD().sync();
            } catch (Throwable ignore) {
            }
        }
    }

}
