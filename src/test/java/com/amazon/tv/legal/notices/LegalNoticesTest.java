/*
 * Checks the LegalNotices activity. The intent action picks which HTML document a dialog's WebView
 * shows, and the device name picks device-specific versions. Back closes the dialog and finishes
 * the activity, while an unknown or missing action finishes it with no dialog. start builds and
 * sets up the activity, runs the main looper, and returns the last HTML loaded into the dialog's
 * WebView. getDisplayFriendlyHtml is also called directly to check how it puts a style block after
 * body tags.
 */
package com.amazon.tv.legal.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LegalNoticesTest {

    private static final String NOTICES = "com.amazon.tv.legal.SHOW_LEGAL_NOTICES";
    private static final String SAFETY = "com.amazon.tv.legal.SHOW_LEGAL_SAFEY_AND_COMPLIANCE";

    private ActivityController<LegalNotices> mController;

    private ShadowWebView.LoadDataWithBaseURL start(String action) {
        mController = Robolectric.buildActivity(LegalNotices.class, new Intent(action)).setup();
        // Runs the work queued on the main looper during setup before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog opens", dialog);
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.web_view);
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void legalNoticesShowsTheDocumentAndBackFinishes() {
        ShadowWebView.LoadDataWithBaseURL loaded = start(NOTICES);
        // The document is loaded as data with the raw resource folder as its base URL, so relative
        // references in it resolve against raw resources.
        assertEquals("file:///android_res/raw/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<h1>Legal Notices</h1>"));
        assertTrue("style right after the body tag", loaded.data.contains("<body><style>@font-face"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A full down-and-up pair is sent, the way a real key press arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void safetyActionShowsTheSafetyDocument() {
        assertTrue(start(SAFETY).data.contains("<h1>Safety and Compliance Information</h1>"));
    }

    @Test
    public void device148GetsItsOwnDocuments() {
        // This changes Build.DEVICE for this test, and both documents are then taken from device
        // 148's versions.
        ShadowBuild.setDevice("device_148");
        assertTrue(start(NOTICES).data.contains("<h1>Legal Notices for Device 148</h1>"));
        // start is called a second time here. getLatestDialog returns the newest dialog, so this
        // checks the second activity's dialog.
        assertTrue(start(SAFETY).data.contains(
                "<h1>Safety and Compliance Information for Device 148</h1>"));
    }

    @Test
    public void recreatingKeepsOneDialogShowingTheDocument() {
        start(NOTICES);
        mController.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation the fragment manager must hold exactly one fragment, the restored
        // dialog fragment rather than a second copy, and its WebView must again carry the notices.
        List<Fragment> fragments = mController.get().getFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        WebView webView = ((DialogFragment) fragments.get(0)).getDialog().findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>Legal Notices</h1>"));
    }

    @Test
    public void otherActionsShowNoDialogAndFinish() {
        // An unknown action and a null action are both treated as unrecognised.
        for (String action : new String[] {"com.amazon.tv.legal.OTHER", null}) {
            // The dialog record is cleared on each round, so a dialog left over from the previous
            // action cannot affect the null check.
            ShadowDialog.reset();
            LegalNotices activity = Robolectric.buildActivity(LegalNotices.class,
                    new Intent(action)).setup().get();
            ShadowLooper.idleMainLooper();
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void displayFriendlyHtmlStylesEveryBodyTagAndLeavesOtherHtmlAlone() {
        String html = LegalNotices.getDisplayFriendlyHtml(
                "<body class=\"a\"><p>one</p></body><body>two</body>");
        assertTrue(html.startsWith("<body class=\"a\"><style>"));
        // This counts occurrences of <style>. Two occurrences split the string into 3 parts,
        // giving a count of 2; the -1 limit keeps trailing empty parts so none are dropped.
        assertEquals(2, html.split("<style>", -1).length - 1);
        // The first body keeps its class attribute, its closing tag is left alone, and the second
        // body gets its own style block.
        assertTrue(html.contains("</style><p>one</p></body><body><style>"));

        // With no body tag, the HTML comes back unchanged.
        String noBody = "<html><p>text</p></html>";
        assertEquals(noBody, LegalNotices.getDisplayFriendlyHtml(noBody));
    }
}
