package br.com.midador;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class FinalMp4FileProvider extends ContentProvider {
    public static final String ROOT_SEGMENT = "shared-final-mp4";
    public static final String MIME_TYPE = "video/mp4";

    /**
     * Throws FileNotFoundException, an IOException, when the file is not a valid final MP4 under
     * the root, so no URI is ever built for anything else.
     */
    public static Uri contentUriFor(Context context, File file) throws IOException {
        File root = finalMp4Root(context);
        File canonicalFile = canonicalFinalMp4(root, file);
        // Both sides are canonical, so for root ".../files/shared-final-mp4" and file
        // ".../shared-final-mp4/a/b.mp4" this yields "a/b.mp4".
        String relativePath = root.getCanonicalFile().toURI().relativize(canonicalFile.toURI()).getPath();
        Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".finalmp4.fileprovider")
                .appendPath(ROOT_SEGMENT);
        // Each segment is appended separately so that appendPath encodes it on its own, and empty
        // pieces from leading or doubled slashes are dropped.
        for (String segment : relativePath.split("/")) if (!segment.isEmpty()) builder.appendPath(segment);
        return builder.build();
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // The MIME type is reported only for URIs that resolve to a valid file; anything else gets
        // null.
        try { resolve(uri); return MIME_TYPE; } catch (FileNotFoundException ignored) { return null; }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            // A null projection means the two columns every openable document is expected to
            // offer.
            String[] columns = projection == null
                    ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Columns that are not recognized stay null in the single row, and "mime_type" is
                // matched as a literal column name.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
                else if ("mime_type".equals(columns[i]))
                    values[i] = MIME_TYPE;
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException missing) {
            // An unresolvable URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and "rt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Modo nao permitido");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Somente leitura");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Somente leitura");
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                 String[] selectionArgs) {
        throw new UnsupportedOperationException("Somente leitura");
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Contexto indisponivel");
        List<String> segments = uri.getPathSegments();
        // The URI needs at least the root marker plus one name segment, so a URI for the bare root
        // is refused.
        if (segments.size() < 2 || !ROOT_SEGMENT.equals(segments.get(0))) {
            throw new FileNotFoundException("URI invalida");
        }
        File file = finalMp4Root(context);
        // Decoded segments, including "..", are joined as given. The canonical prefix check below
        // rejects any result that lands outside the root.
        for (int i = 1; i < segments.size(); i++) file = new File(file, segments.get(i));
        try {
            return canonicalFinalMp4(finalMp4Root(context), file);
        } catch (IOException invalid) {
            // Any IOException is reported as FileNotFoundException, the only checked exception the
            // provider methods declare.
            throw new FileNotFoundException("Arquivo invalido");
        }
    }

    private static File finalMp4Root(Context context) {
        return new File(context.getFilesDir(), ROOT_SEGMENT);
    }

    private static File canonicalFinalMp4(File root, File file) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        // The separator is appended so that a sibling such as "shared-final-mp4-old", or the root
        // itself, fails the prefix test.
        String rootPath = canonicalRoot.getPath() + File.separator;
        // Canonical paths resolve symlinks, so a link inside the root that points elsewhere is
        // judged by its real target.
        if (!canonicalFile.getPath().startsWith(rootPath)
                || !canonicalFile.isFile() || !canonicalFile.canRead()
                || canonicalFile.length() <= 0 || !canonicalFile.getName().endsWith(".mp4")) {
            throw new FileNotFoundException("MP4 final invalido");
        }
        return canonicalFile;
    }
}
