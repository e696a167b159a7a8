/*
 * Group-chat variant of the options screen. It stores the group id as both login and number and
 * reports GROUP_CHAT. The base class then hides the contact-only rows and fetches the group
 * policy. The three count loaders read the GroupChat content URI instead of the message URI.
 */
package unique.packagename.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

public class PolicyOptionsGroupChatFragment extends PolicyOptionsChatFragment {

    /**
     * These fields hide the base class's private ones and are used only by this class's
     * onCreateLoader.
     */
    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";
    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";
    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (4,4)";
    private static final String[] PROJECTION = new String[]{"count(events._id)"};

    /**
     * No contact is put in the arguments, so mContact stays null in the base class.
     */
    public static PolicyOptionsGroupChatFragment newInstance(GroupChatThreadData data){
        final PolicyOptionsGroupChatFragment fragment =  new PolicyOptionsGroupChatFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(KEY_LOGIN, data.getGcId());
        arguments.putString(KEY_NUMBER, data.getGcId());
        arguments.putParcelable(KEY_GROUP_CHAT, data);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected ChatType getChatType() {
        return ChatType.GROUP_CHAT;
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case MESSAGES_COUNT_LOADER:
                // Same three count queries as the base class, but run against the GroupChat
                // content URI with the group id as the argument.
                return new CursorLoader(getActivity(),EventsContract.GroupChat.CONTENT_URI,PROJECTION,IMAGE_AND_DOCS_SELECTIONS, new String[]{String.valueOf(mNumber)},null);
            case STARRED_MESSAGES_COUNT:
                return new CursorLoader(getActivity(),EventsContract.GroupChat.CONTENT_URI,PROJECTION,STARRED_MESSAGES_SELECTION,new String[]{String.valueOf(mNumber)},null);
            case RECENT_LOCATIONS_COUNT:
                return new CursorLoader(getActivity(),EventsContract.GroupChat.CONTENT_URI,PROJECTION,RECENT_LOCATIONS_SELECTION,new String[]{String.valueOf(mNumber)},null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Mirrors the base handling: each loader's one count row is read from column 0, and an
        // empty cursor leaves the label unchanged.
        switch (loader.getId()){
            case MESSAGES_COUNT_LOADER:
                if(data.moveToFirst()){
                    setMediaLinksAndDocsCount(data.getInt(0));
                }
                break;
            case STARRED_MESSAGES_COUNT:
                if(data.moveToFirst()){
                    setStarredMessagesCount(data.getInt(0));
                }
                break;
            case RECENT_LOCATIONS_COUNT:
                if(data.moveToFirst()){
                    setRecentLocationsCount(data.getInt(0));
                }
                break;
        }
    }
}
