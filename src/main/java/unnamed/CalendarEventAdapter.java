/*
 * Shows iCalendar events as list rows. setEvents replaces the adapter's contents, and getView
 * inflates a row and hands it to bindEvent. bindEvent copies the event's summary, location,
 * description, start and end into the row and hides the views whose property is missing. Start and
 * end times use the device's default time zone and the yyyy-MM-dd HH:mm pattern. An event whose
 * duration is exactly one day instead shows its start date alone, formatted in UTC, with an
 * all-day label as its end.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldedor.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;

public class CalendarEventAdapter extends ArrayAdapter {

    static class EventViewHolder {
        public TextView titleView;
        public TextView startView;
        public TextView endView;
        public TextView locationView;
        public TextView descriptionView;
    }

    private Context context;
    private LayoutInflater inflater;

    /**
     * The layout resource passed to the superclass goes unused for rendering, because getView
     * inflates its own rows.
     */
    public CalendarEventAdapter(Context context) {
        super(context, R.layout.view_calendar_event);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list empties the adapter rather than failing, so passing null is how the caller
     * clears the rows.
     */
    public void setEvents(List<VEvent> events) {
        clear();
        if(events != null) {
            addAll(events);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so ids change meaning whenever setEvents replaces the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventViewHolder holder;
        // Each row is inflated and bound afresh: binding hides views, so a recycled convertView
        // would show another event.
        {
            convertView = inflater.inflate(R.layout.view_calendar_event, parent, false);
            holder = new EventViewHolder();

            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.startView = convertView.findViewById(R.id.tvDstart);
            holder.endView = convertView.findViewById(R.id.tvDend);
            holder.locationView = convertView.findViewById(R.id.llLocation);
            holder.descriptionView = convertView.findViewById(R.id.tvDescription);

            convertView.setTag(holder);
            bindEvent(holder, position);
        }
        return convertView;
    }

    private void bindEvent(EventViewHolder holder, int position) {
        VEvent event = (VEvent) getItem(position);

        // With no summary, the title keeps whatever text the layout gives it; it is not hidden.
        if(event.getProperty(Property.SUMMARY) != null)
            holder.titleView.setText(event.getProperty(Property.SUMMARY).getValue());

        // Only newlines are stripped before the emptiness test. A location of "\n\n" becomes ""
        // and is hidden, while a location of " " is still shown.
        if( (event.getProperty(Property.LOCATION) != null) &&
            !(event.getProperty(Property.LOCATION).getValue().replace("\n", "").equals("")) )
            holder.locationView.setText(event.getProperty(Property.LOCATION).getValue());
        else
            holder.locationView.setVisibility(View.GONE);

        if(event.getProperty(Property.DESCRIPTION) != null)
            holder.descriptionView.setText(event.getProperty(Property.DESCRIPTION).getValue());
        else
            holder.descriptionView.setVisibility(View.GONE);

        if(event.getProperty(Property.DTSTART) != null){
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // The property's time in milliseconds is wrapped in a java.util.Date so that
            // SimpleDateFormat can format it.
            Date date = new Date(((DtStart) event.getProperty(Property.DTSTART)).getDate().getTime());
            sdf.setTimeZone(TimeZone.getDefault());
            String dtStart = sdf.format(date);
            holder.startView.setText(dtStart);
        } else
            holder.startView.setVisibility(View.GONE);
        // When a DURATION is present, DTEND is never read, even if the event has one.
        if(event.getProperty(Property.DURATION) != null) {
                // The duration's string form must be exactly "P1D"; any other duration, longer or
                // shorter, falls through and hides the end view.
                if( ((Duration)event.getProperty(Property.DURATION)).getDuration().toString().equals("P1D") ){
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date date = new Date(((DtStart) event.getProperty(Property.DTSTART)).getDate().getTime());
                    // This all-day branch overwrites the start text set above with a date-only
                    // value formatted in UTC, not in the default zone.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String dtStart = sdf.format(date);
                    holder.startView.setText(dtStart);

                    holder.endView.setText(context.getResources().getText(R.string.calendar_preview_all_day));
                    // Returning here skips the DTEND branch below; the end view already holds the
                    // all-day label.
                    return; // TODO: take into consideration if duration > one day - like 2 days, etc.
                }
                holder.endView.setVisibility(View.GONE);
        } else if(event.getProperty(Property.DTEND) != null){
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = new Date(((DtEnd) event.getProperty(Property.DTEND)).getDate().getTime());
            sdf.setTimeZone(TimeZone.getDefault());
            String dtEnd = sdf.format(date);
            holder.endView.setText(dtEnd);
        } else
            holder.endView.setVisibility(View.GONE);
    }
}
