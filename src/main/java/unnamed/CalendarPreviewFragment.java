/*
 * Fills the preview list with the VEVENT components of the downloaded calendar file, which
 * CalendarSync.parseFile reads into an ical4j calendar.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Preview page of a backed-up calendar file: the file is downloaded and its events are listed.
 */
public class CalendarPreviewFragment extends FileListPreviewFragment {
    @Override
    protected void showFile(File file) {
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
