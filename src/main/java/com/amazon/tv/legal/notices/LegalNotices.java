/*
 * Shows one legal document in a dialog. The intent action picks which document, and the device
 * type picks which raw HTML resource holds it. The resource is read into a string, a style block
 * is injected after its body tag, and the result is loaded into a WebView inside a
 * ReadDialogFragment. Dismissing the dialog finishes the activity. A dialog the fragment manager
 * restored under the same tag is reused rather than added again.
 */
package com.amazon.tv.legal.notices;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.bueller.launcher.ui.ReadDialogFragment;
import com.amazon.bueller.launcher.ui.SingleViewProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * LegalNotices activity intended to be used to
 * display various legal documents.
 * To display different legal document identified by
 * an intent, send an intent with the corresponding
 * action as the following:
 * LEGAL_NOTICES_ACTION to display the Legal Notices
 * and LEGAL_SAFETY_AND_COMPLIANCE_ACTION to display Safety And Compliance info.
 */
public class LegalNotices extends Activity implements ReadDialogFragment.OnDismissListener {

    private static final String TAG = "LegalNotices";
    private static final String LEGAL_TEXT_DIALOG_NAME = "read legal text";
    /**
     * Intent action that shows the Legal Notices.
     */
    private static final String LEGAL_NOTICES_ACTION = "com.amazon.tv.legal.SHOW_LEGAL_NOTICES";

    /**
     * Intent action that shows the Safety And Compliance info.
     */
    private static final String LEGAL_SAFETY_AND_COMPLIANCE_ACTION = "com.amazon.tv.legal.SHOW_LEGAL_SAFEY_AND_COMPLIANCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        // After the activity is recreated, the fragment manager may already hold the dialog under
        // this tag, so it is looked up before a new one is built.
        final Fragment existing = getFragmentManager().findFragmentByTag(LEGAL_TEXT_DIALOG_NAME);
        final boolean restored = existing instanceof ReadDialogFragment;
        final ReadDialogFragment dialog = restored ? (ReadDialogFragment) existing : new ReadDialogFragment();
        String html = null;
        // Comparing from the constant side means a null action falls through to the final branch
        // instead of throwing.
        if (LEGAL_NOTICES_ACTION.equals(intent.getAction())) {

            // The resource ID depends on the device type; convertStreamToString closes this stream
            // once it has read it.
            final InputStream ins = getResources().openRawResource(getLegalNoticesResourceId());
            html = getDisplayFriendlyHtml(convertStreamToString(ins));
        } else if (LEGAL_SAFETY_AND_COMPLIANCE_ACTION.equals(intent.getAction())) {
            final InputStream ins = getResources().openRawResource(getSafetyAndComplianceResourceId());
            html = getDisplayFriendlyHtml(convertStreamToString(ins));
        } else {
            // An unrecognised or null action shows no dialog, so onDialogDismissed never runs and
            // the activity finishes here instead.
            finish();
            return; // as there is no legal text to display
        }

        final String contentHtml = html; // make final for use in the view provider
        // The provider and listener are set again even on a restored dialog, because they
        // reference this activity instance and the document chosen on this run.
        dialog.setContentViewProvider(new SingleViewProvider() {
            @Override
            public View getView(final Context context, final LayoutInflater inflater,
                    final ViewGroup root) {
                // With a non-null root, this inflate call attaches the layout to root and returns
                // root, so the WebView is looked up from there.
                View view = inflater.inflate(R.layout.read_dialog_webview_layout, root);
                if (view != null) {
                    WebView webView = (WebView) view.findViewById(R.id.web_view);
                    if (webView != null) {
                        // Keeps key focus off the WebView, so the page itself is never the focused
                        // view.
                        webView.setFocusable(false);
                        // Relative URLs in the document, such as the font file named in the
                        // injected style, resolve against this raw resources base.
                        webView.loadDataWithBaseURL("file:///android_res/raw/", contentHtml, "text/html", "UTF-8", null);
                        webView.setBackgroundColor(view.getResources().getColor(R.color.right_pane));
                    }
                }

                return view;
            }
        });
        dialog.setDismissListener(this);
        // A restored dialog is already attached, and adding it again would put a second copy under
        // the same tag.
        if (restored) {
            return; // the restored dialog is already added
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.add(dialog, LEGAL_TEXT_DIALOG_NAME);
        // Commits even if the activity state has already been saved, at the cost of the dialog not
        // being restored in that case.
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onDialogDismissed() {
        // The dialog is the activity's only content, so dismissing it ends the activity.
        finish();
    }

    /**
     * Reads the stream line by line with the platform default charset and ends every line with
     * "\n", so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". An IOException is logged
     * and the text read so far is returned.
     */
    private static String convertStreamToString(final InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * $0 re-inserts the matched tag, so "<body class=x>" becomes "<body class=x><style>…</style>".
     * The reluctant match stops at the first ">". replaceAll acts on every match, and HTML with no
     * body tag is returned unchanged.
     */
    public static String getDisplayFriendlyHtml(final String inputHtml) {
        // Add a style tag right after the body.
        return inputHtml
                .replaceAll("<body.*?>",
                        "$0<style>@font-face{font-family:HelveticaNueu;src: url('helvetica_neue.ttf');"
                                + "font-weight:normal;font-style:normal;font-variant:normal;}"
                                + ".header,header,#rhf,#navFooter{display:none}body,tr,div{background-color:transparent !important;color:"
                                + "#dadada;font-family:HelveticaNueu !important;}a,ul,ol,.a-list-item{color:"
                                + "#dadada !important;}"
                                + "div.help-pop-up,.cs-help-content,body,td.amabot_center,div.amabot_center {margin:0px !important;padding:0px !important;}"
                                + "#wrapper{width:auto;}</style>");
    }

    private int getLegalNoticesResourceId() {
        final int resourceId;
        // Only DEVICE_148 has its own document; every other device type uses the default resource.
        switch (DeviceInfo.getInstance().getDeviceType()) {
            case DEVICE_148:
                resourceId = R.raw.legal_notices_action_device_148;
                break;
            default:
                resourceId = R.raw.legal_notices_action_bueller;
        }
        return resourceId;
    }

    private int getSafetyAndComplianceResourceId() {
        final int resourceId;
        // Uses the same device mapping as getLegalNoticesResourceId, here for the safety and
        // compliance document.
        switch (DeviceInfo.getInstance().getDeviceType()) {
            case DEVICE_148:
                resourceId = R.raw.safety_and_compliance_information_device_148;
                break;
            default:
                resourceId = R.raw.safety_and_compliance_information_bueller;
        }
        return resourceId;
    }

}
