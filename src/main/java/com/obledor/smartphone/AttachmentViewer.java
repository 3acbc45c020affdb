/*
 * Opens a remote attachment on the device. showFileUrl settles on an extension and MIME type, then
 * checks that some installed app can view that type. If one can, DownloadManager fetches the file
 * into the app's external downloads folder, and the completion receiver passes the file to a
 * viewer through a FileProvider URI once the download reports success. If the Android version is
 * too old, no viewer matches, or setting up the download throws, the user is asked instead whether
 * to open the URL in a browser. The two lookup tables convert between MIME types and dot-prefixed
 * extensions, and the extension also names the local file.
 */
package com.obledor.smartphone;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.obledor.smartphone.activity.BaseActivity;

import java.io.File;
import java.util.List;

public class AttachmentViewer {
    private static final String HTML_MIME_TYPE = "text/html";
    private static final String GOOGLE_DRIVE_File_READER_PREFIX = "http://drive.google.com/viewer?url=";
    /**
     * The extension from mimeTypeToExt is run back through mimeExtToType, so the type passed on
     * comes from the table. For example, name "plan.docx" gives ".docx" and then
     * "application/msword", whatever mimeType the caller gave. When no extension is found, the
     * caller's mimeType is used unchanged.
     */
    public static void showFileUrl(Context context, String fileUrl,
								   String name, String mimeType)
    {
        String ext = mimeTypeToExt( mimeType, name );
        if ( ext.length() > 0 )
            mimeType = mimeExtToType(ext);
        // DownloadManager first appeared in API level 9 (Gingerbread), so older devices go
        // straight to the browser prompt.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
            if ( isFileSupported(context, mimeType, ext) )
            {
                // Only exceptions thrown while preparing and enqueuing the download land here. A
                // download that fails later is handled by the completion receiver.
                try {
                    downloadAndOpenFile(context, fileUrl, mimeType, ext);
                } catch (Exception e) {
                    askToOpenFileThroughBrowser(context, fileUrl);
                }
            } else
                askToOpenFileThroughBrowser( context, fileUrl );
        } else
            askToOpenFileThroughBrowser( context, fileUrl );
    }

    /**
     * The name's own extension wins. The text from the last dot on is returned, dot included, when
     * it is at most six characters, so "scan.jpeg" gives ".jpeg". "data.backup01" gives a
     * nine-character ".backup01", so it falls through to the MIME table, as does a name with no
     * dot. Matching ignores case, and an unknown type yields an empty string.
     */
    private static String mimeTypeToExt( String mimeType, String name ) {
        int pos = name.lastIndexOf(".");
        if ( pos >= 0 ) {
            String fileExt = name.substring(pos);
            if ( fileExt.length() <= 6 )
                return fileExt;
        }
        if ( mimeType.equalsIgnoreCase("text/HTML") )
            return ".html";
        if ( mimeType.equalsIgnoreCase("text/plain") )
            return ".txt";
        if ( mimeType.equalsIgnoreCase("application/ms-word") )
            return ".doc";
        if ( mimeType.equalsIgnoreCase("application/msword") )
            return ".doc";
        if ( mimeType.equalsIgnoreCase("image/tiff") )
            return ".tiff";
        if ( mimeType.equalsIgnoreCase("video/avi") )
            return ".avi";
        if ( mimeType.equalsIgnoreCase("application/zip") )
            return ".zip";
        if ( mimeType.equalsIgnoreCase("application/vnd.ms-excel") )
            return ".xls";
        if ( mimeType.equalsIgnoreCase("application/excel") )
            return ".xls";
        if ( mimeType.equalsIgnoreCase("image/gif") )
            return ".gif";
        if ( mimeType.equalsIgnoreCase("image/jpeg") )
            return ".jpeg";
        if ( mimeType.equalsIgnoreCase("image/bmp") )
            return ".bmp";
        if ( mimeType.equalsIgnoreCase("image/png") )
            return ".png";
        if ( mimeType.equalsIgnoreCase("audio/wav") )
            return ".wav";
        if ( mimeType.equalsIgnoreCase("audio/mpeg3") )
            return ".mp3";
        if ( mimeType.equalsIgnoreCase("video/mpeg") )
            return ".mpeg";
        if ( mimeType.equalsIgnoreCase("application/rtf") )
            return ".rtf";
        if ( mimeType.equalsIgnoreCase("application/pdf") )
            return ".pdf";
        if(mimeType.equalsIgnoreCase("application/mspowerpoint")) {
            return ".ppt";
        }
        if(mimeType.equalsIgnoreCase("application/msoutlook")) {
            return ".msg";
        }
        if(mimeType.equalsIgnoreCase("image/vnd.dwg")) {
            return ".dwg";
        }
        if(mimeType.equalsIgnoreCase("application/xml")) {
            return ".xml";
        }
        if(mimeType.equalsIgnoreCase("application/vnd.adobe.xdp+xml")) {
            return ".wdp";
        }

        return "";
    }

    /**
     * Several extensions share a type: .doc and .docx both give application/msword, and .jpg and
     * .jpeg both give image/jpeg. Matching ignores case, and anything not listed returns an empty
     * string.
     */
    private static String mimeExtToType( String mimeExt ) {
        if ( mimeExt.equalsIgnoreCase(".html") )
            return "text/HTML";
        if ( mimeExt.equalsIgnoreCase(".txt") )
            return "text/plain";
        if ( mimeExt.equalsIgnoreCase(".doc") )
            return "application/msword";
        if ( mimeExt.equalsIgnoreCase(".docx") )
            return "application/msword";
        if ( mimeExt.equalsIgnoreCase(".tiff") )
            return "image/tiff";
        if ( mimeExt.equalsIgnoreCase(".avi") )
            return "video/avi";
        if ( mimeExt.equalsIgnoreCase(".zip") )
            return "application/zip";
        if ( mimeExt.equalsIgnoreCase(".xls") )
            return "application/vnd.ms-excel";
        if ( mimeExt.equalsIgnoreCase(".xlsx") )
            return "application/vnd.ms-excel";
        if ( mimeExt.equalsIgnoreCase(".gif") )
            return "image/gif";
        if ( mimeExt.equalsIgnoreCase(".jpeg") )
            return "image/jpeg";
        if ( mimeExt.equalsIgnoreCase(".jpg") )
            return "image/jpeg";
        if ( mimeExt.equalsIgnoreCase(".bmp") )
            return "image/bmp";
        if ( mimeExt.equalsIgnoreCase(".png") )
            return "image/png";
        if ( mimeExt.equalsIgnoreCase(".wav") )
            return "audio/wav";
        if ( mimeExt.equalsIgnoreCase(".mp3") )
            return "audio/mpeg3";
        if ( mimeExt.equalsIgnoreCase(".mpeg") )
            return "video/mpeg";
        if ( mimeExt.equalsIgnoreCase(".rtf") )
            return "application/rtf";
        if ( mimeExt.equalsIgnoreCase(".pdf") )
            return "application/pdf";
        if ( mimeExt.equalsIgnoreCase(".ppt"))
            return "application/mspowerpoint";
        if( mimeExt.equalsIgnoreCase(".pptx"))
            return "application/mspowerpoint";
        if ( mimeExt.equalsIgnoreCase(".msg"))
            return "application/msoutlook";
        if ( mimeExt.equalsIgnoreCase(".dwg"))
            return "image/vnd.dwg";
        if ( mimeExt.equalsIgnoreCase(".xml"))
            return "application/xml";
        if ( mimeExt.equalsIgnoreCase(".wdp"))
            return "application/vnd.adobe.xdp+xml";
        return "";
    }

    /**
     * The context must be able to host a dialog, because a progress dialog is shown on it before
     * enqueuing. The receiver that dismisses the dialog is registered before enqueue, so a
     * completion broadcast cannot arrive before anything listens for it.
     */
    public static void downloadAndOpenFile(final Context context, String url, final String mimeType, String ext) {

        // Every attachment is saved as "attachment" plus its extension, so a new download replaces
        // an earlier one of the same extension.
        final String fileName = "attachment" + ext;
        final File file = new File( context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName );
        if ( file.exists() ) // force download
            file.delete();

        final ProgressDialog progress = ProgressDialog.show(context,
                context.getResources().getString(R.string.loading), context.getResources().getString(R.string.please_wait));

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            url = url.replace("https", "http");

        final Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The destination is the same path as file above, so the receiver can open the result
        // through that File.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

		final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Guards against handling a completion broadcast after the dialog has already been
                // dismissed.
                if ( !progress.isShowing() ) return;

                // Unregistering on the first handled broadcast makes the receiver one-shot;
                // otherwise it would stay registered and react to every later download.
                ctxt.unregisterReceiver(this);
                progress.dismiss();

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only a successful status opens the file; any other status leaves the user
                    // with the dialog closed and nothing opened.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        openFile(ctxt, file, mimeType);
                    }
                }
                c.close();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // enqueue returns at once; everything after it happens in the receiver above.
        dm.enqueue(request);
    }

    /**
     * Only the yes button opens the URL; no has a null listener and simply closes the dialog.
     */
    public static void askToOpenFileThroughBrowser( final Context context, final String fileUrl ) {
        new AlertDialog.Builder(context).setTitle(R.string.open_attachment_dlg_title).setMessage(R.string.open_attachment_dlg_question).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {
                openFileThroughBrowser(context, fileUrl);
            }}).show();
    }

    /**
     * Hands the raw URL to any app that handles ACTION_VIEW for it. If none does, context is cast
     * to BaseActivity to show a toast, so callers that can reach that path must pass a
     * BaseActivity.
     */
    public static void openFileThroughBrowser( Context context, String fileUrl ) {
        final Uri uri = Uri.parse(fileUrl);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            ((BaseActivity) context).longToast(R.string.cant_open_attachment);
        }
    }

    /**
     * getUriForFile throws unless the app declares a FileProvider with authority
     * "<package>.provider" covering the downloads folder. The read-permission flag lets the
     * receiving viewer open the content URI.
     */
    public static final void openFile(Context context, File file, String mimeType ) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file );
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Asks PackageManager whether any activity accepts a default-category VIEW intent for a file
     * URI with this MIME type. The file "test" plus the extension only shapes the URI and is never
     * created, so true means some viewer exists, not that the file can be read.
     */
    public static boolean isFileSupported(Context context, String mimeType, String fileExt) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test" + fileExt);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
