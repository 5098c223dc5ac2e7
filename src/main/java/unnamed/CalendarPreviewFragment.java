package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.preview.PreviewFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Preview page of a backed-up calendar file: the file is downloaded and its events are listed.
 */
public class CalendarPreviewFragment extends PreviewFragment {
    private ListView listView;

    @Override
    public ViewGroup getPreviewContainer() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeepitApplication.getInstance().getNetworkManager().download(new ResponseCallback<String>() {
            @Override
            public void onResponse(String localPath) {
                showEvents(new File(localPath));
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        }, getPreviewItem(), getActivity());
    }

    private void showEvents(File file) {
        if (listView == null || getContext() == null) {
            return;
        }
        CalendarEventAdapter adapter = new CalendarEventAdapter(getContext());
        try {
            List<VEvent> events = new CalendarSync(getContext()).parseFile(file).getComponents(Component.VEVENT);
            adapter.setEvents(events);
        } catch (IOException | ParserException e) {
            e.printStackTrace();
        }
        listView.setAdapter(adapter);
    }
}
