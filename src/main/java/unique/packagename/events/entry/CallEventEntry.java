/*
 * Renders one call-log row. newView inflates the wrapped row layout through the base class and
 * adds the duration and direction views to the holder kept in the view's tag. bindView rebuilds
 * the event data from the cursor with a factory chosen by type and subtype, then fills the
 * direction icon, the duration text and the date. bindView expects a view made by newView, since
 * it reads that holder and its duration field from the tag.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallEventEntry extends EventEntry {

    private SimpleDateFormat dateFormater;

    public CallEventEntry() {
    }

    @Override
    protected ViewHolder getViewHolderInstance(final IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(final LayoutInflater inflater, final ViewGroup parent, final Cursor cursor,
            final IEntryTypeProvider.ViewMode viewMode, final IEntryCache cache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.contact_info_callslog_list_row, viewMode,
                cache);

        // The tag already holds a holder of this class, made through getViewHolderInstance. The
        // two call-specific views are added to it and the tag is set again with the same object.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.duration = (TextView) view.findViewById(R.id.calllog_row_duration);
        holder.direction = (ImageView) view.findViewById(R.id.calllog_icon);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery eventsSearchQuery,
            IEntryCache cache) {
        // Data is built here from the cursor rather than taken from elsewhere, so the holder
        // always reflects the current cursor row.
        ViewHolder holder = (ViewHolder) v.getTag();

        // columns 6 and 7 hold the entry type and subtype
        holder.data = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                cursor.getInt(7)).newData(cursor);

        // All three setters read holder.data, so it must be assigned first. setDuration casts it
        // to CallEventData and throws if the factory returns another data type.
        setDirection(holder);
        setDuration(holder);
        setDateAndTime(holder);
    }

    private void setDuration(final ViewHolder holder) {
        // The value is split as seconds into zero-padded fields. For example, 3725 gives hour 1,
        // min 125 / 60 = 2 and sec 5, shown as "01:02:05". Padding only applies below 10, so 100
        // hours or more prints three hour digits.
        int duration = ((CallEventData) holder.data).getCallDuration();
        int hour = (int) (duration / 3600);
        int min = (int) ((duration % 3600) / 60);
        int sec = (duration % 3600) % 60;
        String hourString = "";
        String minString = "";
        String secString = "";
        if (hour < 10) {
            hourString += "0";
        }
        hourString += hour;
        if (min < 10) {
            minString += "0";
        }
        minString += min;
        if (sec < 10) {
            secString += "0";
        }
        secString += sec;
        final String durationText = String.format("%s:%s:%s", hourString, minString, secString);
        holder.duration.setText(durationText);
    }

    private void setDirection(final ViewHolder holder) {
        // The row layout may lack the icon view, in which case the direction is skipped rather
        // than throwing.
        if (holder.direction != null) {
            int callType = holder.data.getDirection();
            holder.direction.setImageResource(getIconForCallType(callType));
        }
    }

    private void setDateAndTime(final ViewHolder holder) {
        Date date = new Date(holder.data.getTimestamp());
        // The holder's date view supplies the context for locale-aware formatting of the full
        // timestamp.
        holder.date.setText(DateAndTimeFormater.formatDateTimeAsListRow(holder.date.getContext(), date));
    }

    private void setDateDay(final ViewHolder holder) {
        Date date = new Date(holder.data.getTimestampDate());
        holder.date_day.setText(DateAndTimeFormater.formatDateDayAsListRow(holder.date.getContext(), date));
    }

    /**
     * Maps the direction code to an icon: 1 incoming, 2 missed incoming, 0 outgoing, 3 outgoing
     * failed. Any other code returns 0, which leaves the ImageView without an image.
     */
    private int getIconForCallType(final int callType) {
        int imageResource = 0;
        switch (callType) {
        case 1:
            imageResource = R.drawable.callslog_incoming;

            break;
        case 2:
            imageResource = R.drawable.callslog_incoming_missed;

            break;
        case 0:
            imageResource = R.drawable.callslog_outgoing;

            break;
        case 3:
            imageResource = R.drawable.callslog_outgoing_failed;

            break;
        default:
            imageResource = 0;
        }

        return imageResource;
    }

    @Override
    public void onItemClick(final View view, final Activity context, final Object data) {
        // no action for now
    }

    /** Wrapper for row data. */
    public static class ViewHolder extends EventEntry.ViewHolder {
        /**
         * duration and direction are filled in newView; bindView also uses the date and data
         * fields inherited from the base holder.
         */
        public TextView duration;
        public ImageView direction;
        public TextView directionText;
        public TextView date_day;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
