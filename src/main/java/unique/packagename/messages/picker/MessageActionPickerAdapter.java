/*
 * Shows picker items as rows with a label and an icon, and reports taps on them. Each row's text
 * and image come from the string and drawable resources of the item's type, and the whole row view
 * is the tap target. A tap calls the listener this adapter holds at the moment of the tap, so a
 * listener set after binding still takes effect, and with none set taps are ignored. The adapter
 * keeps the list it is given without copying it, so later changes to that list show only once the
 * adapter is notified.
 */
package unique.packagename.messages.picker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;

public class MessageActionPickerAdapter extends RecyclerView.Adapter<MessageActionPickerAdapter.ViewHolder> {

    private MessageActionPickerListener messageActionPickerListener;
    private List<MessageActionPickerItem> menuList;

    public MessageActionPickerAdapter(List<MessageActionPickerItem> menuList) {
        this.menuList = menuList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's own size attributes apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_action_picker_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Held in a final local so the click listener below captures the item at this position;
        // each bind installs a new listener, so a recycled row never reports the item it showed
        // before.
        final MessageActionPickerItem messageActionPickerItem = menuList.get(position);
        holder.name.setText(messageActionPickerItem.getIdName());
        holder.icon.setImageResource(messageActionPickerItem.getIdIcon());

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageActionPickerListener != null) {
                    messageActionPickerListener.onMessageActionPicker(messageActionPickerItem);
                }
            }
        });
    }

    public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
        this.messageActionPickerListener = messageActionPickerListener;
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        View row;

        public ViewHolder(View row) {
            super(row);
            this.row = row;
            name = (TextView) row.findViewById(R.id.name);
            // Both views are looked up once per holder rather than on every bind.
            icon = (ImageView) row.findViewById(R.id.icon);
        }
    }
}
