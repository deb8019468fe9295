/*
 * Exercises the update check that the page starts through checkUpdate. Each check runs against an
 * ApiServer restarted to offer a chosen version code and level. check() swaps the server, calls
 * checkUpdate and waits for a dialog different from the latest one before it. The tests compare
 * dialog titles and cancelability across levels 0 to 2. They also show that a suggested version
 * dismissed with the neutral button stays hidden while a newer or forced release is still offered.
 * Finally they follow the positive button through DownloadManager to the install intent and to the
 * failure toast. The server field is shared by the helpers and tearDown, so each test assigns it
 * first.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static cc.dormerex.DormerexAdmin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import apiserver.ApiServer;
import cc.dormerex.DormerexAdmin.activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Holds whichever server is current; check() replaces it and tearDown stops the last one.
     */
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The dialog that the page's check brings, against a server offering that release. */
    private AlertDialog check(MainActivity activity, long verCode, int level) throws Exception {
        // The old server must stop first because every server binds the same dormerex.api port.
        server.stop();
        server = TestSupport.server(verCode, level);
        // Comparing by identity with the dialog that existed before means only a newly shown
        // dialog ends the wait. A check that shows nothing fails waitFor after its 200 rounds.
        Dialog before = ShadowDialog.getLatestDialog();
        js(activity).checkUpdate();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // The dialog is the support-library AlertDialog, so its title lives under appcompat's
        // alertTitle id, not the framework one.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Lets a check that shows nothing finish. */
    private static void settle() throws InterruptedException {
        // About 40 × 25 ms = 1 s of idling with no condition, giving a background check time to
        // finish when success means nothing appears.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void manualCheckOffersEachLevelOrSaysUpToDate() throws Exception {
        // Version code 1 equals the app's own appVersion() of 1, so the first check ends with the
        // up-to-date toast and no dialog.
        server = TestSupport.server(1, 0);
        MainActivity activity = main(new Intent());
        js(activity).checkUpdate();
        assertEquals("正在检查更新，请稍候……", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "当前版本已经是最新的了".equals(ShadowToast.getTextOfLatestToast()));

        // Version code 2 gives the name "1." + (2 − 1) = "1.1", which is what each title ends
        // with.
        assertEquals("检查到新版本: 1.1", title(check(activity, 2, 0)));
        assertEquals("检查到重要版本，建议更新: 1.1", title(check(activity, 2, 1)));
        AlertDialog forced = check(activity, 2, 2);
        assertEquals("检查到重大版本，请更新后继续使用: 1.1", title(forced));
        // Only the level-2 dialog is asserted non-cancelable, so it cannot be dismissed with back.
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void anIgnoredSuggestedVersionIsNotOfferedAgainButAForcedOneIs() throws Exception {
        // The start's automatic check offers a suggested version.
        server = TestSupport.server(2, 1);
        MainActivity activity = main(new Intent());
        // The latest dialog starts as null here, so any dialog at all is the one from the
        // automatic check at start.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog suggested = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the choice that ignores the offer, as the following assertions
        // show.
        suggested.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        js(activity).checkUpdate();
        settle();
        assertEquals("正在检查更新，请稍候……", ShadowToast.getTextOfLatestToast());
        // The same dialog object is still the latest, so the manual check for the ignored version
        // 2 showed only its toast.
        assertSame(suggested, ShadowDialog.getLatestDialog());
        // Version 3 ("1.2") at the same level is offered again, so ignoring applies to one version
        // and not to the level.
        assertEquals("检查到重要版本，建议更新: 1.2", title(check(activity, 3, 1)));

        // Back at version 2 but at level 2, the ignored version is offered anyway.
        assertEquals("检查到重大版本，请更新后继续使用: 1.1", title(check(activity, 2, 2)));
    }

    @Test
    public void theDownloadedPackageIsInstalledThroughTheFileProvider() throws Exception {
        server = TestSupport.server(1, 0);
        MainActivity activity = main(new Intent());
        // The positive button starts the download, announced by a toast once the looper has run.
        check(activity, 2, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始下载安装包，请稍候……", ShadowToast.getTextOfLatestToast());

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Waits until exactly one request is queued, then reads its id from the first row of the
        // query cursor.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The download URL is the server base plus /files/DormerexAdmin-<version name>.apk, here
        // 1.1.
        assertEquals(server.base() + "/files/DormerexAdmin-1.1.apk", shadowOf(request).getUri().toString());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DormerexAdmin-1.1.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        // On a device the app's external files lie under the external storage, as here.
        ShadowEnvironment.setExternalStorageDirectory(apk.toPath().getParent().getParent().getParent().getParent().getParent());
        // The shadow DownloadManager writes no file, so it is created by hand. createNewFile
        // returns false if the file already exists, which would fail the assertion.
        assertTrue(apk.createNewFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        String uri = install.getData().toString();
        // The data is a content URI under the app's fileProvider authority that ends in the
        // package's file name, not a file path.
        assertTrue(uri, uri.startsWith("content://cc.dormerex.DormerexAdmin.fileProvider/") && uri.endsWith("/DormerexAdmin-1.1.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can read the content URI only through this grant flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A failed download says so.
        check(activity, 2, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
        // Relies on the shadow numbering requests in order, so the second download's id is id + 1.
        shadowOf(shadowOf(downloads).getRequest(id + 1)).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> "下载更新安装包失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
