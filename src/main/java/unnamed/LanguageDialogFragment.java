/*
 * Shows a bottom-anchored, full-width dialog that lists languages from a map passed to
 * setLanguages. Tapping an entry passes that entry's string to the registered listener, if there
 * is one, and then dismisses the dialog. onCreateDialog builds a titleless dialog with a
 * transparent background, and onCreateView fills the list from the map through LanguageAdapter.
 * setLanguages has to be called before the view is created, because the adapter reads the map only
 * at that point.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.aldedor.android.R;

import java.util.LinkedHashMap;

public class LanguageDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public LanguageDialogFragment() {
    }

    public void setLanguages(LinkedHashMap languages) {
        this.languages = languages;
    }

    public void setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RelativeLayout v = new RelativeLayout(getActivity());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        // The feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // DialogFragment later puts the view returned by onCreateView into this dialog, so this
        // empty RelativeLayout only holds the place until then.
        dialog.setContentView(v);
        // The transparent window background means only the layout's own drawing shows. The next
        // line makes the window span the full width, with its height taken from the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(FormatUtils.getColor(R.color.transparent)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_dialog_language, container, false);
        ListView lvLanguages = root.findViewById(R.id.lvLanguages);
        adapter = new LanguageAdapter(getContext(), languages);
        lvLanguages.setAdapter(adapter);
        lvLanguages.setOnItemClickListener(this);
        return root;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes whether or not a listener was set.
        String language = adapter.getItem(position);
        if (listener != null) listener.onLanguageSelected(language);
        this.dismiss();
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(String cultureInfo);
    }

    private LinkedHashMap languages;
    private LanguageAdapter adapter;
    private OnLanguageSelectedListener listener;
    public static final String TAG = "nl";
}
