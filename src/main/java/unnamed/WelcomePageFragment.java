/*
 * Shows one page of a welcome sequence. newInstance stores the page number in the arguments
 * bundle, which the framework keeps when it recreates the fragment, and onCreate reads the number
 * back. onCreateView then inflates one of four layouts for page numbers 0 to 3.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.aldedor.android.R;

public class WelcomePageFragment extends Fragment {
    public WelcomePageFragment() {
    }

    public static WelcomePageFragment newInstance(int pageNumber) {
        WelcomePageFragment fragment = new WelcomePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, pageNumber keeps its default of 0, which is the first page.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first page is inflated here up front. A number outside 0 to 3, such as 7, returns
        // this view. A number in range discards it and inflates the chosen layout below.
        int layoutId = R.layout.fragment_welcome_1;
        View root = inflater.inflate(layoutId, container, false);
        switch (pageNumber) {
            case 0:
                layoutId = R.layout.fragment_welcome_1;
                break;
            case 1:
                layoutId = R.layout.fragment_welcome_2;
                break;
            case 2:
                layoutId = R.layout.fragment_welcome_3;
                break;
            case 3:
                layoutId = R.layout.fragment_welcome_4;
                break;
            default:
                return root;
        }
        root = inflater.inflate(layoutId, container, false);
        return root;
    }

    private int pageNumber;
    private static final String ARG_PAGE_NUMBER = "arg_page_number";
}
