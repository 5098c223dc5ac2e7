/*
 * Shows a bare indeterminate progress spinner in a dialog using the TransparentDialog style.
 * Whether it can be cancelled, and what runs on cancel, are set only through newInstance. On
 * cancel the optional listener runs first and the dialog is then dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.aldedor.android.R;

public class ProgressDialogFragment extends DialogFragment {
    public final static String TAG = "xl";

    private DialogInterface.OnCancelListener cancelListener;

    public static ProgressDialogFragment newInstance() {
        return newInstance(false, null);
    }

    public static ProgressDialogFragment newInstance(boolean cancelable,
                                                     DialogInterface.OnCancelListener listener) {
        ProgressDialogFragment progressFragment = new ProgressDialogFragment();
        progressFragment.setCancelable(cancelable);
        // The listener is kept in a plain field, not in the arguments. onCancel checks it for null
        // because the no-argument newInstance passes none.
        progressFragment.cancelListener = listener;

        return progressFragment;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }

        dialog.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);

        ProgressBar progressBar = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spinner is the dialog's only content and is sized to wrap its own bounds.
        dialog.addContentView(progressBar, layoutParams);

        return dialog;
    }
}
