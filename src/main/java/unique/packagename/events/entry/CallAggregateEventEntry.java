/*
 * Renders call log rows and handles their clicks. Each row shows a name, with the number on a
 * separate line unless the name already contains it, plus a direction icon and a marker shown only
 * for paid calls. Tapping the avatar opens the contact badge, tapping the details area opens the
 * call info screen, and tapping the row itself places an outgoing call to the remote SIP URI.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallAggregateEventEntry extends EventEntry{
    /**
     * Inner, non-static holder, so each instance keeps a reference to its enclosing entry; newView
     * fills its views.
     */
    public class ViewHolder extends EventEntry.ViewHolder {
        View actionContainer;
        TextView contactNumber;
        ImageView callDirection;
        ImageView paySign;
        ImageView contactVideoIndicator;
        Animation animationVideoIndicator;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }

    @Override
    protected CallAggregateEventEntry.ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new ViewHolder(entryCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {

        View v = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, mode, entryCache);
        CallAggregateEventEntry.ViewHolder holder = (CallAggregateEventEntry.ViewHolder) v.getTag();
        holder.actionContainer = v.findViewById(R.id.callslog_list_details_container);
        holder.callDirection = (ImageView) v.findViewById(R.id.calllog_row_status);
        holder.paySign = (ImageView) v.findViewById(R.id.callslog_list_row_external);
        holder.contactNumber = (TextView)v.findViewById(R.id.contact_number);
        // Stores the same holder that was read from the tag.
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query, final IEntryCache entryCache) {
        // The base bind runs first because the helpers below read holder.data and holder.contact.
        super.bindView(view, context, cursor, query, entryCache);
        final ViewHolder holder = (ViewHolder) view.getTag();
        setActionButton(holder, context);
        setCallDirection(holder, context);
        setPayCallSign(holder);

        // The listener reads holder.data and holder.contact at click time, so a recycled row opens
        // the badge of the call it currently shows.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ContactBadgeFragmentActivity.newInstance(context, holder.data.getRemoteSipUri(), holder.contact);
                context.startActivity(intent);
            }
        });
        holder.callDirection.setVisibility(View.VISIBLE);
    }

    /**
     * When the display name already contains the number, for example when the name is the number
     * itself, the second line is left blank. number must not be null, since String.contains throws
     * NullPointerException on null.
     */
    @Override
    protected void setName(EventEntry.ViewHolder holder) {

        String mName = getDisplayName(holder);
        String number = getNumber(holder);
        if(mName.contains(number)){
            holder.name.setText(mName);
            ((CallAggregateEventEntry.ViewHolder) holder).contactNumber.setText("");
        }
        else{
            holder.name.setText(mName);
            ((CallAggregateEventEntry.ViewHolder) holder).contactNumber.setText(number);
        }
    }

    /**
     * super.setDate runs afterwards, so any date text it writes takes precedence over this
     * formatted value.
     */
    @Override
    protected void setDate(EventEntry.ViewHolder holder) {
        String timeAgo = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(holder.date.getContext(), new Date(holder.data.getTimestamp()));
        holder.date.setText(timeAgo);

        super.setDate(holder);
    }

    /**
     * Day, month and four-digit year separated by dots; a new formatter is built on each call.
     */
    @Override
    protected SimpleDateFormat getDateFormatter() {

        return new SimpleDateFormat("dd.MM.yyyy");
    }

    private void setPayCallSign(ViewHolder holder) {
        holder.paySign.setVisibility(holder.data.isPay()? View.VISIBLE : View.GONE);

    }

    private void setCallDirection(ViewHolder holder, Context context) {
        // A direction outside 0..3 maps to 0, and setBackgroundResource(0) removes the background.
        int id = getDrawableForCallType(holder.data.getDirection());
        holder.callDirection.setBackgroundResource(id);

    }

    private void setActionButton(final ViewHolder holder, final Context context) {


            holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a matched contact, the info screen is built from the call data
                    // alone; otherwise the contact id is passed too.
                    Intent intent = holder.contact == null ? CallsLogInfoActivity.newInstance(context, holder.data) : CallsLogInfoActivity.newInstance(context, holder.data, holder.contact.getId());
                    context.startActivity(intent);
                }

            });
    }

    @Override
    public void     onItemClick(View view, Activity activity, Object key) {
        ViewHolder holder = (ViewHolder)view.getTag();
        CallActivity.makeOutgoingCall(activity, ((CallEventData)holder.data).getRemoteSipUri(), holder.contact, false);
    }

    // 0 outgoing, 1 incoming, 2 missed, 3 failed
    private int getDrawableForCallType(int status) {

        switch(status) {
            case 0:
                return R.drawable.callslog_outgoing;

            case 1:
                return R.drawable.callslog_incoming;

            case 2:
                return R.drawable.callslog_incoming_missed;

            case 3:
                return R.drawable.callslog_outgoing_failed;
        }
        return 0;
    }

    /**
     * Picks a string per direction, singular when count is exactly 1 and plural otherwise; a
     * failed call always uses one string, and an unknown direction gives 0.
     */
    private int getTextForCallType(int status, int count) {
        switch(status) {
            case 0:
                return count == 1 ? R.string.calllog_outgoing_call : R.string.calllog_outgoing_calls;
            case 1:
                return count == 1 ? R.string.calllog_incoming_call : R.string.calllog_incoming_calls;
            case 2:
                return count == 1 ? R.string.calllog_missed_call : R.string.calllog_missed_calls;
            case 3:
                return R.string.calllog_failed_call;
        }
        return 0;
    }


}
