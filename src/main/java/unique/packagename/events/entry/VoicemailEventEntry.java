/*
 * Shows a voicemail in a call-log style row and dials the voicemail box when the row is tapped.
 * newView reuses the call-log row layout and hides the details button and the external-action
 * area. bindView writes the voicemail title and the message length as hh:mm:ss, and hides the
 * call-direction icon. A tap builds a SIP URI from a fixed prefix plus the voicemail id and places
 * an outgoing call.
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

import com.jalvatra.sip.SipUri;

import java.text.SimpleDateFormat;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class VoicemailEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new ViewHolder(entryCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, mode, entryCache);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.name = (TextView) view.findViewById(R.id.name);
        holder.callDirection = (ImageView) view.findViewById(R.id.calllog_row_status);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.description = (TextView) view.findViewById(R.id.contact_number);

        View callDetailsBtn = view.findViewById(R.id.callslog_list_button_details);
        // INVISIBLE hides the details button but keeps its space in the row, while GONE below
        // removes the external view from the layout entirely.
        callDetailsBtn.setVisibility(View.INVISIBLE);

        View externalView = view.findViewById(R.id.callslog_list_row_external);
        externalView.setVisibility(View.GONE);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryCache) {
        super.bindView(v, context, cursor, searchQuery, entryCache);
        final ViewHolder holder = (ViewHolder) v.getTag();
        setDescription(holder, context);
        final ImageView callDirection = holder.callDirection;
        // Hidden on every bind so a reused row never shows a direction icon.
        callDirection.setVisibility(View.GONE);
    }

    @Override
    protected SimpleDateFormat getDateFormatter() {
        // A new formatter is built on each call, so no instance is shared; the pattern orders day,
        // month and year, separated by dots.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    private void setDescription(ViewHolder holder, Context context) {
        VoicemailEventData data = (VoicemailEventData) holder.data;

        // getCallDuration is treated as seconds; 3725 gives 1 hour, a remainder of 125, then 2
        // minutes and 5 seconds, shown as (01:02:05).
        final int hours = data.getCallDuration() / 3600;
        final int divider = data.getCallDuration() % 3600;
        final int minutes = divider / 60;
        final int seconds = divider % 60;
        String strHours = "" + hours;
        // Each part is padded to two digits. Hours of 100 or more print with three digits, because
        // only values below 10 are padded.
        if (hours < 10) {
            strHours = "0" + strHours;
        }
        String strMinutes = "" + minutes;
        if (minutes < 10) {
            strMinutes = "0" + strMinutes;
        }
        String strSeconds = "" + seconds;
        if (seconds < 10) {
            strSeconds = "0" + strSeconds;
        }
        holder.description.setText(context.getString(R.string.voicemail_notification_title) +
                String.format(" (%s:%s:%s)", strHours, strMinutes, strSeconds));

    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        ImageView callDirection;
        private TextView description;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }

    @Override
    public void onItemClick(View view, Activity context, Object params) {
        ViewHolder holder = (ViewHolder) view.getTag();
        VoicemailEventData data = (VoicemailEventData) holder.data;
        // The destination joins the fixed prefix with the voicemail id, and the display name comes
        // from a string resource.
        com.jalvatra.sip.SipFormattedUri destination = new SipUri("950msg" + data.getVoiceMailId(),
                context.getString(R.string.call_voicemail_displayname)).buildFormattedUri();
        CallActivity.makeOutgoingCall(context, destination, holder.contact, false);
    }
}
