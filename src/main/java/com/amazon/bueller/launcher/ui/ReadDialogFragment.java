package com.amazon.bueller.launcher.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.amazon.bueller.launcher.R;

/**
 * Shows text to read in a borderless dialog. The content comes from a SingleViewProvider, which
 * inflates it into the dialog's scrolling parent; D-pad up and down scroll it and BACK dismisses
 * the dialog.
 * <p>
 * The optional int arguments DIALOG_WIDTH and DIALOG_HEIGHT set the dialog's size in pixels;
 * without them it takes the read_dialog_width and read_dialog_height dimensions.
 */
public class ReadDialogFragment extends DialogFragment {

    private static final String ARG_DIALOG_WIDTH = "DIALOG_WIDTH";
    private static final String ARG_DIALOG_HEIGHT = "DIALOG_HEIGHT";

    /**
     * Told when the dialog has been dismissed.
     */
    public interface OnDismissListener {
        public void onDialogDismissed();
    }

    private SingleViewProvider mContentViewProvider;
    private OnDismissListener mDismissListener;
    private View mScrollView;

    public ReadDialogFragment() {
    }

    public void setContentViewProvider(SingleViewProvider provider) {
        mContentViewProvider = provider;
    }

    public void setDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.borderless_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.read_dialog, container, false);
        final ViewGroup contentParent = (ViewGroup) root.findViewById(R.id.readDialogParent);
        if (mContentViewProvider != null) {
            // The provider inflates its content into the parent it is given.
            mContentViewProvider.getView(getActivity(), inflater, contentParent);
        }
        mScrollView = root.findViewById(R.id.txtScroll);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle args = getArguments();
        final int width = args != null && args.containsKey(ARG_DIALOG_WIDTH)
                ? args.getInt(ARG_DIALOG_WIDTH)
                : getResources().getDimensionPixelSize(R.dimen.read_dialog_width);
        final int height = args != null && args.containsKey(ARG_DIALOG_HEIGHT)
                ? args.getInt(ARG_DIALOG_HEIGHT)
                : getResources().getDimensionPixelSize(R.dimen.read_dialog_height);
        final Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setWindowAnimations(R.style.DialogAnimations);
        // The scroll view keeps the focus, so that D-pad up and down scroll the text.
        mScrollView.requestFocus();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDialogDismissed();
        }
    }
}
