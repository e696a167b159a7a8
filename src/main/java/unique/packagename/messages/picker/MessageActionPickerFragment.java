/*
 * Shows picker items in a three-column vertical grid over a tappable background. newInstance
 * stores the items in the fragment arguments, and onCreateView reads them back, pads the last row
 * with EMPTY items and builds an adapter wired to the listener. A tap on an item goes to
 * onMessageActionPicker, and a tap on the background goes to onDismiss. The listener must be set
 * before the view is created, because the adapter receives the field's value at that moment, while
 * the background click reads the field only when it fires.
 */
package unique.packagename.messages.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import unique.packagename.R;

public class MessageActionPickerFragment extends Fragment {

    private static final String EXTRA_MENU_LIST = "EXTRA_MENU_LIST";
    private MessageActionPickerListener messageActionPickerListener;

    public static MessageActionPickerFragment newInstance(ArrayList<MessageActionPickerItem> messageActionPickerItemList) {
        MessageActionPickerFragment messageActionPickerFragment = new MessageActionPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_MENU_LIST, messageActionPickerItemList);
        messageActionPickerFragment.setArguments(args);
        return messageActionPickerFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_action_picker_fragment, container, false);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(false);

        // The list comes from the arguments, so the fragment has to be created through
        // newInstance.
        ArrayList<MessageActionPickerItem> messageActionPickerItemList =
                getArguments().getParcelableArrayList(EXTRA_MENU_LIST);

        // pad the last grid row with empty items
        int length = messageActionPickerItemList.size() % 3;
        // For example, 7 items give 7 % 3 = 1, so 3 - 1 = 2 EMPTY items are added for 9 cells; 6
        // items give 0 and add none.
        length = 0 < length ? 3 - length : 0;

        for (int i = 0; i < length; i++) {
            // Padding items are bound like real ones, so a tap on a padding cell passes an EMPTY
            // item to the listener.
            messageActionPickerItemList.add(new MessageActionPickerItem(MessageActionPickerTypes.EMPTY));
        }

        final MessageActionPickerAdapter messageActionPickerAdapter =
                new MessageActionPickerAdapter(messageActionPickerItemList);
        // The adapter gets the listener value as it is now; a later call to
        // setMessageActionPickerListener does not reach this adapter.
        messageActionPickerAdapter.setMessageActionPickerListener(messageActionPickerListener);
        recyclerView.setAdapter(messageActionPickerAdapter);

        view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageActionPickerListener != null) {
                    messageActionPickerListener.onDismiss();
                }
            }
        });

        return view;
    }

    public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
        this.messageActionPickerListener = messageActionPickerListener;
    }
}
