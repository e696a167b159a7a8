/*
 * Base renderer for the compact view that quotes one event. newView inflates the layout and stores
 * a ViewHolder in the view's tag, and bindView refills that holder for each event in a fixed
 * order: name, contact lookup, body, cancel button, side line and image. Subclasses hook in
 * through setupBody, setupImage and getViewHolderInstance.
 */
package unique.packagename.events.tiny.entry;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.contacts.Contact;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.util.imageloader.RoundedRightCornersBitmapDisplayer;

public class TinyEventEntry {

	/**
	 * Taken from ContactsDAOProvider at construction; loadContact uses it on every bind.
	 */
	protected IContactsDAO mContactDAO;
	
	/**
	 * Shared by every row this entry binds. It is set true by setTinyEventEntryListener and reset
	 * at the end of each bindView, so only the first bind after a listener is set shows the cancel
	 * button.
	 */
	private boolean visibleCancel= false;
	
	private TinyEventEntryListener tinyEventEntryListener;
	
	public TinyEventEntry() {
		mContactDAO = ContactsDAOProvider.getProvider();
	}
	
	public void setTinyEventEntryListener(
			TinyEventEntryListener tinyEventEntryListener) {
		this.visibleCancel = true;
		this.tinyEventEntryListener = tinyEventEntryListener;
	}
	
	public View newView(final LayoutInflater inflater, final ViewGroup viewGroup) {
		// With a non-null viewGroup, LayoutInflater attaches the layout to it and returns
		// viewGroup itself. The lookups below therefore search the parent, and the holder becomes
		// the parent's tag.
		View view = inflater.inflate(R.layout.messages_replay, viewGroup);
		final ViewHolder viewHolder = getViewHolderInstance();

		viewHolder.line = (View) view.findViewById(R.id.line);
		viewHolder.name = (TextView) view.findViewById(R.id.name);
		viewHolder.body = (TextView) view.findViewById(R.id.body);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.buttoncancel = (ImageView) view.findViewById(R.id.button_cancel);
		viewHolder.imageLoader = AppImageLoader.getInstance();
		view.setTag(viewHolder);
		return view;
	}

	public void bindView(final View view, EventData dataReplay) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.dataReplay = dataReplay;
		// Clearing a contact left from a previous bind makes setupName fall back to the event's
		// display name until the new lookup answers.
		viewHolder.contact = null;
		setupName(viewHolder);
		// Runs after setupName, so the fallback name is shown first and a contact delivered
		// through ContactLoader then overwrites it.
		loadContact(viewHolder);
		setupBody(viewHolder);
		setupButtonCancel(viewHolder);
		setupLine(viewHolder);
		setupImage(viewHolder);
		visibleCancel =false;
		view.setTag(viewHolder);
	}

	private void setupLine(final ViewHolder viewHolder) {
		if (viewHolder.dataReplay.isIncoming()) {
			viewHolder.line.setBackgroundResource(R.drawable.line_replay_incoming);
		} else {
			viewHolder.line.setBackgroundResource(R.drawable.line_replay_outgoing);
		}
	}

	protected void setupImage(ViewHolder viewHolder) {
		viewHolder.image.setVisibility(View.GONE);
	}

	protected void setupBody(final ViewHolder viewHolder) {
		viewHolder.body.setText(viewHolder.dataReplay.getMessageBody());
	}

	/**
	 * Outgoing events show the fixed "you" string. Incoming ones show the loaded contact's display
	 * name, or else the event's own display name.
	 */
	public void setupName(final ViewHolder viewHolder) {
		if (!viewHolder.dataReplay.isIncoming()) {
			viewHolder.name.setText(R.string.message_replay_you);
		} else {
			if (viewHolder.contact != null) {
				viewHolder.name.setText(viewHolder.contact.getDisplayName());
			}else{
				viewHolder.name.setText(viewHolder.dataReplay.getDisplayName());
			}
		}
	}

	protected void onContactLoaded(final ViewHolder viewHolder) {
		setupName(viewHolder);
	}

	private void setupButtonCancel(final ViewHolder viewHolder) {
		if (visibleCancel) {
			viewHolder.buttoncancel.setVisibility(View.VISIBLE);
			// A new click listener is attached on each visible bind; a click calls the listener
			// given to setTinyEventEntryListener.
			viewHolder.buttoncancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					tinyEventEntryListener.cancel();
				}
			});	
		} else {
			viewHolder.buttoncancel.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Builds image options with a transparent placeholder, RGB_565 bitmaps, memory and disk
	 * caching, and right corners rounded by the replay_corners dimension cast down to whole
	 * pixels.
	 */
	protected DisplayImageOptions getDisplayOptions(Context context) {
		float corners = context.getResources()
				.getDimension(R.dimen.replay_corners);
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transparent_bg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).resetViewBeforeLoading(true)
				.displayer(new RoundedRightCornersBitmapDisplayer((int) corners))
				.cacheOnDisc(true).build();
	}

	protected ViewHolder getViewHolderInstance() {
		return new ViewHolder();
	}

	/**
	 * The callback writes into this holder only while it is still bound to the event it was
	 * started for.
	 */
	protected void loadContact(final ViewHolder viewHolder) {
		ContactLoader contactLoader = new ContactLoader(viewHolder);
		mContactDAO.fetchByEvent(viewHolder.dataReplay, false, contactLoader );
	}

	public static class ViewHolder {

		public TextView name;
		public TextView body;
		public ImageView image;
		public View line;
		public ImageView buttoncancel;
		public Contact contact;
		public EventData dataReplay;
		public AppImageLoader imageLoader;
	}

	/**
	 * Keeps the event the holder showed when the lookup began and compares it by reference with
	 * the holder's current event. A mismatch means the view was rebound, so the contact is
	 * dropped.
	 */
	class ContactLoader implements IContactLoaderCallback {

		private final ViewHolder mHolder;
		private final EventData mEvent;

		public ContactLoader(final ViewHolder holder) {
			mHolder = holder;
			mEvent = holder.dataReplay;
		}

		@Override
		public void onContactLoaded(final Contact contact) {
			if (mHolder.dataReplay != mEvent) {
				return;
			}
			mHolder.contact = contact;
			TinyEventEntry.this.onContactLoaded(mHolder);
		}

	}
	
	public interface TinyEventEntryListener {
		
		public void cancel();
		
	}

}
