/*
 * Turns cursor rows of events into Android list-row views and fills them in, in one of three view
 * modes. inflateWrappedView picks an inflater for the mode, and the inflater builds a ViewHolder
 * and stores it as the row's tag. bindView later reads that tag, builds EventData through a
 * factory chosen by the cursor's type and subtype, and fills the name, date, state, star and
 * replay views. The contact lookup reports back through ContactLoader, which ignores results for a
 * holder that has since been rebound; accepted results go to onContactLoaded, which sets the name,
 * additional name and avatar. Protected methods such as getViewHolderInstance,
 * setupBackgroundComponent and getDateFormatter are the hooks for subclasses.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SendingProgressImageView;

public class EventEntry {
	






	/**
	 * Created lazily by setDate through getDateFormatter the first time a formatted day is needed,
	 * then reused for every later row this instance binds; an override of getDateFormatter is
	 * therefore consulted once per instance.
	 */
	private SimpleDateFormat dateFormatter;
	
	/**
	 * Taken from the provider when the entry is constructed; loadContact sends every contact
	 * lookup through this object.
	 */
	IContactsDAO mContactDAO = ContactsDAOProvider.getProvider();



	/**
	 * Per-row state kept as the row view's tag. The inflaters fill the view fields, and any of
	 * them stays null when the layout lacks that id. bindView replaces data, contact and
	 * searchQuery on every bind.
	 */
	public static class ViewHolder {
		public TextView additionalName;
		public FrameLayout component;
		public SendingProgressImageView state;
		public TextView date;
		/**
		 * Secondary date is used for STARRED view only
		 */
		public TextView secondaryDate;
		public TextView name;
		public ImageView avatar;
		/**
		 * Replaced on each bind; ContactLoader compares against this reference by identity to
		 * detect a recycled holder.
		 */
		public EventData data;
		public ImageView isStarred;
		/**
		 * Set by the inflater that built the row; setContactDetailsView and setAvatar return early
		 * when it is null.
		 */
		public IEntryTypeProvider.ViewMode viewMode;
		public String myAvatarUri;
		/**
		 * Reset to null at the start of each bind and set only by ContactLoader, so getDisplayName
		 * falls back to the event's own data until a lookup succeeds.
		 */
		public Contact contact;
		/**
		 * When this stays null, setupTinyEventEntry returns at once and no replay preview is
		 * shown.
		 */
		public FrameLayout tinyComponent;
		public TinyEventEntry tinyEventEntry;
		public View tinyView;
		public AppImageLoader imageLoader;
		public EventsSearchQuery searchQuery;
		/**
		 * Only an AdapterScopeCache instance here lets setAdditionalName produce a "~ name" label.
		 */
		public IEntryCache adapterScopeCache;

		public ViewHolder(IEntryCache entryCache) {
			adapterScopeCache = entryCache;
		}
	}

	/**
	 * Receives the replay data, already rebuilt by its own factory when one exists, when the row's
	 * tiny replay view is clicked.
	 */
	public interface OnClickReplayListener {
		void onClickReplay(EventData eventDataReplay);
	}

	
	/**
	 * Creates the view holder; subclasses may override it to supply their own holder.
	 */
	protected EventEntry.ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new EventEntry.ViewHolder(entryCache);
	}

	/**
	 * Column 12 equal to 1 selects the incoming bubble layout, and any other value selects the
	 * outgoing one. The layout given by firstCallId is then inflated into the bubble's component
	 * frame. A name view is shown only when column 12 is 1 and column 6 is 4.
	 */
	protected View inflateInThreadView(LayoutInflater inflater, Cursor cursor, int firstCallId, IEntryCache entryCache) {
		EventEntry.ViewHolder holder = getViewHolderInstance(entryCache);

		View inflate = null;
		if (cursor.getInt(12) == 1) {
			inflate = inflater.inflate(R.layout.messages_incoming, null);
		} else {
			inflate = inflater.inflate(R.layout.messages_outgoing, null);
		}
		holder.component = (FrameLayout) inflate.findViewById(R.id.component);
		
		// Passing the frame as root attaches the content to it, so the later findViewById calls on
		// the outer view also reach ids inside this content layout.
		inflater.inflate(firstCallId, holder.component);
		
		
		holder.avatar = (ImageView) inflate.findViewById(R.id.avatar_image);
		holder.imageLoader = AppImageLoader.getInstance();
		inflate.setTag(holder);

		View inflatedView;
		inflatedView = inflate.findViewById(R.id.date);
		if (inflatedView != null) {
			holder.date = (TextView) inflatedView;
		}
		inflatedView = inflate.findViewById(R.id.star);
		if (inflatedView != null) {
			holder.isStarred = (ImageView) inflatedView;
		}
		inflatedView = inflate.findViewById(R.id.state);
		if (inflatedView != null) {
			holder.state = (SendingProgressImageView) inflatedView;
		}
		if (cursor.getInt(12) == 1 && 4 == cursor.getInt(6)) {
			inflatedView = inflate.findViewById(R.id.name);
			if (inflatedView != null) {
				holder.name = (TextView) inflatedView;
				holder.name.setVisibility(View.VISIBLE);
			}
		}
		// The user's own avatar URI is kept so that outgoing rows can show it without a contact
		// lookup.
		holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
		holder.viewMode = IEntryTypeProvider.ViewMode.IN_THREAD;
		return inflate;
	}

	/**
	 * Dispatches on the mode, and an unknown mode falls back to the common layout. A null mode
	 * makes the enum switch throw a NullPointerException.
	 */
	protected View inflateWrappedView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, int mFirstCallId,
			IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
		switch (viewMode) {
			case STARRED:
				return inflateStarredView(inflater, cursor, mFirstCallId, entryCache);
			case IN_THREAD:
				return inflateInThreadView(inflater, cursor, mFirstCallId, entryCache);
			case COMMON:
			default:
				return inflateCommonView(inflater, mFirstCallId, entryCache);
		}
	}

	/**
	 * The firstCallId layout is itself the row, with no incoming or outgoing wrapper. myAvatarUri
	 * is not set here, so common rows take their avatar from the loaded contact.
	 */
	private View inflateCommonView(LayoutInflater inflater, int mFirstCallId, IEntryCache entryCache) {
		View rowView = inflater.inflate(mFirstCallId, null);
		EventEntry.ViewHolder holder = getViewHolderInstance(entryCache);

		View inflatedView;
		inflatedView = rowView.findViewById(R.id.name);
		if (inflatedView != null) {
			holder.name = (TextView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.date);
		if (inflatedView != null) {
			holder.date = (TextView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.state);
		if (inflatedView != null) {
			holder.state = (SendingProgressImageView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.avatar_image);
		if (inflatedView != null) {
			holder.avatar = (ImageView) inflatedView;
		}
		holder.imageLoader = AppImageLoader.getInstance();
		rowView.setTag(holder);
		holder.viewMode = IEntryTypeProvider.ViewMode.COMMON;
		return rowView;
	}

	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryCache) {
		EventEntry.ViewHolder viewHolder = (EventEntry.ViewHolder) view.getTag();
		// Column 6 is passed as the event type and column 7 as the subtype. A null factory is
		// logged, and a plain EventData built from the cursor is used instead.
		IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));

		viewHolder.searchQuery = searchQuery;
		if (eventFactory == null) {
			Log.w("EventEntry", "Cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:" + cursor.getInt(7));
			viewHolder.data = new EventData(cursor); // In any case, bind the none factory type
		} else {
			viewHolder.data = eventFactory.newData(cursor);
		}
		viewHolder.contact = null;

		// The thread name is written first with search highlighting; setContactDetailsView and a
		// later contact result may overwrite it.
		if (viewHolder.name != null && viewHolder.data.getThread() != null) {
			highlightText(viewHolder.name, viewHolder.data.getThread().getName(), searchQuery);
		}
		// Runs after data is set because the subclass hook may read the holder's data.
		setupBackgroundComponent(viewHolder.component, viewHolder);

		setContactDetailsView(viewHolder);
		setDate(viewHolder);
		setupDate(viewHolder.date, viewHolder.data);
		setState(viewHolder.state, viewHolder.data);
		setStar(viewHolder.isStarred, viewHolder.data);
		setupTinyEventEntry(viewHolder);
	}



	protected void setupBackgroundComponent(FrameLayout component, ViewHolder viewHolder) {
		
		// Override me
		
	}

	/**
	 * Should choose between set simple name and full contact details
	 * @param holder
	 */
	protected void setContactDetailsView(final ViewHolder holder) {
		if (holder.viewMode == null) {
			return;
		}
		switch (holder.viewMode) {
			case IN_THREAD:
				if (!holder.data.isIncoming()) {
					if(holder.avatar != null) {
						holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar,
							getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
					}
					return;
				}
				break;
			case STARRED:
				switch (holder.data.getType()) {
					case 3:
						// default;
						break;
					case 4:
						if (!holder.data.isIncoming()) {
							holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar,
								getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
							setName(holder);
							return;
						}
						break;
					default:
						return;
				}
				// default per types above is common - get info from contact
		}
		loadContact(holder);
	}

	/**
	 * For group-chat events the getGcFrom value stands in for the number. getDisplayName and
	 * setAdditionalName use it as the fallback identifier.
	 */
	protected String getNumber(final ViewHolder holder) {
		return holder.data.isGroupChatType() ? holder.data.getGcFrom() : holder.data.getNumber();
	}

	private void loadContact(final ViewHolder holder) {
		// The loader callback keeps a reference to this holder and applies its result only while
		// the holder still carries the data it was started for.
		mContactDAO.fetchByEvent(holder.data, false, new ContactLoader(holder));
	}

	/**
	 * Captures the holder's data at the moment the lookup starts. A row view reused for another
	 * cursor row gets new data, so the identity check drops a late result meant for the old row.
	 */
	class ContactLoader implements IContactLoaderCallback {

		private final ViewHolder mHolder;
		private final EventData mData;

		public ContactLoader(ViewHolder holder) {
			mHolder = holder;
			mData = holder.data;
		}

		@Override
		public void onContactLoaded(Contact contact) {
			if (mHolder.data != mData) {
				return;
			}
			mHolder.contact = contact;
			EventEntry.this.onContactLoaded(mHolder);

		}
	}

	/**
	 * Outgoing events in IN_THREAD and STARRED modes show the user's own avatar. Incoming events
	 * and every other mode fall through to the contact's thumbnail.
	 */
	protected void setAvatar(ViewHolder viewHolder) {
		if (viewHolder.viewMode == null) {
			return;
		}
		switch (viewHolder.viewMode) {
			case IN_THREAD:
			case STARRED:
				if (!viewHolder.data.isIncoming()) {
					viewHolder.imageLoader.displayPhoto(viewHolder.myAvatarUri, viewHolder.avatar,
						getDisplayName(viewHolder), viewHolder.viewMode.getPhotoInitialFontSizeDimen());
					return;
				}
				// default;
		}
		setRemoteAvatar(viewHolder);
	}

	/**
	 * Without a contact or a thumbnail, a null URI is passed along with the display name, so the
	 * image loader still receives a name for the row.
	 */
	private void setRemoteAvatar(ViewHolder viewHolder) {
		if (viewHolder.avatar == null) {
			return;
		}
		if (viewHolder.contact != null && viewHolder.contact.getThumbnailUri() != null) {
			viewHolder.imageLoader.displayPhoto(viewHolder.contact.getThumbnailUri(), viewHolder.avatar,
				getDisplayName(viewHolder), viewHolder.viewMode.getPhotoInitialFontSizeDimen());
		} else {
			viewHolder.imageLoader.displayPhoto(null, viewHolder.avatar, getDisplayName(viewHolder),
				viewHolder.viewMode.getPhotoInitialFontSizeDimen());
		}
	}

	/**
	 * Pattern of two-digit day, two-digit month and four-digit year separated by dots, in the
	 * default locale. It is used for rows not dated today in COMMON mode and for older starred
	 * rows.
	 */
	protected SimpleDateFormat getDateFormatter() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * IN_THREAD shows only the time. STARRED puts the time in the date view and "today",
	 * "yesterday" or the formatted day into secondaryDate. COMMON shows the time for today's
	 * events and the formatted day for any other day. A null view mode makes the switch throw, but
	 * only when a date view exists.
	 */
	protected void setDate(final ViewHolder viewHolder) {
		EventData data = viewHolder.data;
		if (viewHolder.date != null) {
			String dateFormated;
			switch (viewHolder.viewMode) {
				case IN_THREAD:
					dateFormated = DateFormat.getTimeFormat(viewHolder.date.getContext()).format(new Date(data.getTimestamp()));
					break;
				case STARRED:
					dateFormated = DateFormat.getTimeFormat(viewHolder.date.getContext()).format(new Date(data.getTimestamp()));
					String date;
					if (DateAndTimeFormater.isToday(data.getTimestamp())) {
						date = viewHolder.date.getContext().getString(R.string.date_today);
					} else if (DateAndTimeFormater.isYesterday(data.getTimestamp())) {
						date = viewHolder.date.getContext().getString(R.string.date_yesterday);
					} else {
						if (dateFormatter == null) {
							dateFormatter = getDateFormatter();
						}
						// DateFormat.format(Object) accepts a Number as epoch milliseconds, so the
						// raw timestamp is formatted directly.
						date = dateFormatter.format(data.getTimestamp());
					}
					if (viewHolder.secondaryDate != null) {
						viewHolder.secondaryDate.setText(date);
					}
					break;
				case COMMON:
				default:
					if (DateUtils.isToday(data.getTimestamp())) {
						dateFormated = DateFormat.getTimeFormat(viewHolder.date.getContext()).format(new Date(data.getTimestamp()));
					} else {
						if (dateFormatter == null) {
							dateFormatter = getDateFormatter();
						}
						dateFormated = dateFormatter.format(data.getTimestamp());
					}
					break;
			}
			viewHolder.date.setText(dateFormated);
		}
	}

	/**
	 * Sets only the text colour, whatever the data holds; subclasses can override it to vary the
	 * colour per event.
	 */
	protected void setupDate(TextView dateView, EventData data) {
		if (dateView != null) {
			dateView.setTextColor(dateView.getResources().getColor(R.color.text_noneditable_messages));
		}
	}

	/**
	 * Incoming events hide the indicator. For outgoing type 4 events, true is always passed as the
	 * third argument. Other outgoing types pass the user's read-receipts setting.
	 */
	protected void setState(SendingProgressImageView state, EventData data) {
		if (state != null) {
			if (data.isIncoming()) {
				state.setVisibility(View.GONE);
			} else {
				state.setVisibility(View.VISIBLE);
				if (data.getType() == 4) {
					state.readyView(data.getState(), data.getError(), true);
				} else {
					boolean isReadReceiptsEnabled = VippieApplication.getSettings().isReadReceiptsEnabled();
					state.readyView(data.getState(), data.getError(), isReadReceiptsEnabled);
				}
			}
		}
	}

	/**
	 * The order is name, then additional name, then avatar. All three read the contact that
	 * ContactLoader has just stored.
	 */
	protected void onContactLoaded(final ViewHolder viewHolder) {
		setName(viewHolder);
		setAdditionalName(viewHolder);
		setAvatar(viewHolder);
	}

	/**
	 * In STARRED mode with a thread, an incoming type 4 event reads as sender to thread and an
	 * outgoing one reads as you to thread. With no thread, the text is left as it was. Other
	 * starred types use the he-to-you or you-to-he strings with the display name. Every other mode
	 * shows the display name with search highlighting.
	 */
	protected void setName(final ViewHolder viewHolder) {
		if (viewHolder.name != null) {
			switch (viewHolder.viewMode) {
				case STARRED:
					if (viewHolder.data.getType() == 4) {
						if (viewHolder.data.getThread() != null) {
							String thread = viewHolder.data.getThread().getName();
							if (viewHolder.data.isIncoming()) {
								String who = getDisplayName(viewHolder);
								viewHolder.name.setText(viewHolder.name.getContext()
									.getString(R.string.starred_he_to_gc, who, thread));
								return;
							} else {
								viewHolder.name.setText(viewHolder.name.getContext()
									.getString(R.string.starred_you_to_he, thread));
								return;
							}

						}
					} else {
						if (viewHolder.data.isIncoming()) {
							viewHolder.name.setText(viewHolder.name.getContext().getString(R.string.starred_he_to_you,
								getDisplayName(viewHolder)));
							return;
						} else {
							viewHolder.name.setText(viewHolder.name.getContext().getString(R.string.starred_you_to_he,
								getDisplayName(viewHolder)));
							return;
						}
					}
					break;
				case COMMON:
				case IN_THREAD:
				default:
					highlightText(viewHolder.name, getDisplayName(viewHolder), viewHolder.searchQuery);
					break;
			}
		}
	}

	/**
	 * With a contact, its display name is used, or the number when that name is empty. Without a
	 * contact, COMMON mode prefers a non-empty thread name; otherwise the event's display name is
	 * used, and then the number. The result is the empty string when both contact and data are
	 * null.
	 */
	protected String getDisplayName(ViewHolder holder) {
		String name = "";
		if (holder.contact != null) {
			if (TextUtils.isEmpty(holder.contact.getDisplayName())) {
				name = getNumber(holder);
			} else {
				name = holder.contact.getDisplayName();
			}
		} else if (holder.data != null) {
			if (IEntryTypeProvider.ViewMode.COMMON.equals(holder.viewMode) && holder.data.getThread() != null
				&& !TextUtils.isEmpty(holder.data.getThread().getName())) {
				name = holder.data.getThread().getName();
			} else {
				name = holder.data.getDisplayName();
				if (TextUtils.isEmpty(name)) {
					name = getNumber(holder);
				}
			}
		}

		return name;
	}

	/**
	 * Matches case-insensitively by lowercasing both strings in the default locale. An empty or
	 * null query gives -1, meaning no highlight. For "Anna" and "NN", the result is 1.
	 */
	private int indexOfSearchQuery(String displayName, String query) {
		if (!TextUtils.isEmpty(query)) {
			return displayName.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
		}
		return -1;
	}

	/**
	 * The span runs from the match index to the index plus the query length. For example, "Anna"
	 * searched with "nn" gets its style and background spans over characters 1 to 3. Each span is
	 * added only when its resource id is not null. With no match, query or text, the plain name is
	 * set.
	 */
	protected void highlightText(TextView v, CharSequence displayName, @Nullable EventsSearchQuery searchQuery) {
		if (searchQuery != null && displayName != null) {
			int numberIndex = indexOfSearchQuery(displayName.toString(), searchQuery.getTextSearchQuery());

			if (numberIndex != -1) {
				int end = numberIndex + searchQuery.getTextSearchQuery().length();
				SpannableString text = new SpannableString(displayName);

				Integer resId = searchQuery.getStyleId();
				if (resId != null) {
					text.setSpan(new TextAppearanceSpan(v.getContext(), resId), numberIndex, end, 0);
				}

				Integer colorResId = searchQuery.getColorBackgroundId();
				if (colorResId != null) {
					text.setSpan(new BackgroundColorSpan(v.getContext().getResources().getColor(colorResId)),
						numberIndex, end, 0);
				}
				v.setText(text);
			} else {
				v.setText(displayName);
			}
		} else {
			v.setText(displayName);
		}
	}

	/**
	 * Shows the star icon for starred events and hides it otherwise; a row without a star view is
	 * left untouched.
	 */
	private void setStar(ImageView starImage, EventData data) {
		if (starImage != null) {
			if (data.isStar()) {
				starImage.setVisibility(View.VISIBLE);
				if (data.isIncoming()) {
					return;
				}
			} else {
				starImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses column 12 in the same way as the in-thread inflater to choose the incoming or outgoing
	 * starred row. The from_to view serves as the name and is always made visible, so setName can
	 * write the sender and receiver line there.
	 */
	private View inflateStarredView(LayoutInflater inflater, Cursor cursor, int mFirstCallId, IEntryCache entryCache) {

		EventEntry.ViewHolder holder = getViewHolderInstance(entryCache);

		View rowView = null;
		if (cursor.getInt(12) == 1) {
			rowView = inflater.inflate(R.layout.message_starred_row_incoming, null);
		} else {
			rowView = inflater.inflate(R.layout.message_starred_row_outgoing, null);
		}
		View inflatedView;

		holder.avatar = (ImageView) rowView.findViewById(R.id.avatar_image);
		holder.imageLoader = AppImageLoader.getInstance();
		rowView.setTag(holder);

		FrameLayout component = (FrameLayout) rowView.findViewById(R.id.component);
		inflater.inflate(mFirstCallId, component);

		inflatedView = rowView.findViewById(R.id.date);
		if (inflatedView != null) {
			holder.date = (TextView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.state);
		if (inflatedView != null) {
			holder.state = (SendingProgressImageView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.star);
		if (inflatedView != null) {
			holder.isStarred = (ImageView) inflatedView;
		}
		inflatedView = rowView.findViewById(R.id.from_to);
		if (inflatedView != null) {
			holder.name = (TextView) inflatedView;
			holder.name.setVisibility(View.VISIBLE);
		}
		holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
		holder.viewMode = IEntryTypeProvider.ViewMode.STARRED;
		return rowView;
	}

	/**
	 * Hides the replay area when the event has no replay or its replay data is null. Otherwise it
	 * rebuilds the replay through its own factory, looks up the tiny entry by subtype, and reuses
	 * the existing tiny view unless this is the first bind or the subtype forces a fresh one. It
	 * then replaces the click listener and binds the replay into the view.
	 */
	private void setupTinyEventEntry(final ViewHolder holder) {

		if (holder.tinyComponent == null) {
			return;
		}
		if (!holder.data.hasReplay()) {
			holder.tinyComponent.setVisibility(View.GONE);
			return;
		}
		final EventData eventDataReplay = holder.data.getEventDataReplay();
		if (eventDataReplay != null) {
			// The replay is rebuilt by the factory for its own type and subtype, when one is
			// registered, so the tiny entry and the click listener get the typed data object.
			final IEventFactory replayFactory = EventFactoryProvider.getFactoryByType(eventDataReplay.getType(),
				eventDataReplay.getSubtype());
			final EventData eventDataReplayNew = replayFactory != null ? replayFactory.newData(eventDataReplay)
				: eventDataReplay;
			boolean resetReplayView = false;
			// Subtype 8 always gets a freshly inflated tiny view
			if (eventDataReplayNew.getSubtype() == 8) {
				resetReplayView = true;
			}
			// Looks up the map by subtype; a subtype with no registered tiny entry gives null
			// here.
			holder.tinyEventEntry = tinyEntryTypeProvider.getEntryByType(eventDataReplayNew.getSubtype());
			if (holder.tinyView == null) {
				holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()),
					holder.tinyComponent);
			} else if (resetReplayView) {
				// Old children are removed before inflating, so that the fresh tiny view is the
				// only content of the component.
				holder.tinyComponent.removeAllViewsInLayout();
				holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()),
					holder.tinyComponent);
			}
			// A new listener is set on every bind, so a recycled tiny view always reports the
			// replay of the row it currently shows.
			holder.tinyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onClickReplayListener != null) {
						onClickReplayListener.onClickReplay(eventDataReplayNew);
					}
				}
			});
			holder.tinyComponent.setVisibility(View.VISIBLE);
			holder.tinyEventEntry.bindView(holder.tinyView, eventDataReplayNew);

		} else {
			holder.tinyComponent.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds a single listener per entry instance, and setting a new one replaces the old. Clicks
	 * have no effect while it is null.
	 */
	public void setOnClickReplayListener(OnClickReplayListener onClickReplayListener) {
		this.onClickReplayListener = onClickReplayListener;
	}

	/**
	 * Acts only for incoming group-chat events with a cache and an additionalName view. Without a
	 * contact, it shows "~ " followed by the name the AdapterScopeCache resolves from the event's
	 * display name and number. With a contact, it clears the label.
	 */
	private void setAdditionalName(final ViewHolder viewHolder) {
		if (viewHolder.adapterScopeCache != null && viewHolder.additionalName != null
			&& viewHolder.data.isGroupChatType() && viewHolder.data.isIncoming()) {
			if (viewHolder.contact == null) {
				if (viewHolder.adapterScopeCache instanceof AdapterScopeCache) {
					String additional = ((AdapterScopeCache) viewHolder.adapterScopeCache).loadAdditionalName(
						viewHolder.data.getDisplayName(), getNumber(viewHolder), viewHolder.name.getContext());
					viewHolder.additionalName.setText("~ " + additional);
				}
			} else {
				viewHolder.additionalName.setText("");
			}
		}
	}

	/**
	 * Builds the subtype-to-tiny-entry map once when the class is initialised, from the factory
	 * provider's message sub-event map, keeping that map's iteration order. All instances share
	 * it, so getViewTypeCount equals the number of registered subtypes.
	 */
	static class TinyEntryTypeProvider implements ITinyEntryTypeProvider {

		final static LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap = new LinkedHashMap<Integer, TinyEventEntry>();
		static {
			Iterator<Map.Entry<Integer, IEventFactory>> iterator = EventFactoryProvider.getMessageSubEventTypeMap()
				.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, IEventFactory> next = iterator.next();
				sTinyEventsMap.put(next.getKey(), next.getValue().getTinyEventEntry());
			}
		}

		private TinyEntryTypeProvider() {
		}

		@Override
		public int getViewTypeCount() {
			return sTinyEventsMap.size();
		}

		@Override
		public TinyEventEntry getEntryByType(Integer eventType) {
			return sTinyEventsMap.get(eventType);
		}
	}

	/**
	 * Read inside each tiny view's click listener at click time, so a listener set after binding
	 * still receives clicks.
	 */
	private OnClickReplayListener onClickReplayListener;
	
	/**
	 * Each entry gets its own provider object, but every provider reads the same static map.
	 */
	private TinyEntryTypeProvider tinyEntryTypeProvider = new TinyEntryTypeProvider();

	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
		IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {

		return null;
	}

	public void onItemSelected(View view, Activity activity, Object data) {

	}

	public void onItemClick(View view, Activity activity, Object data) {


	}

	public IEntryCache initCache() {
		return null;
	}

}
