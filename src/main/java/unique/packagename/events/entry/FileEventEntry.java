/*
 * Renders a file-attachment message row and opens the attached file in another app. newView caches
 * the row's child views in the holder, and bindView fills in the name, size, type icon and label,
 * then calls setupProgressBar. A click on a file not yet on disk marks the data for a full
 * download and saves it. A later bind that finds the file present, no transfer pending and that
 * mark set clears the mark and opens the file.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileEventEntry extends EventEntry {

	public FileEventEntry() {
		super();
	}

	/**
	 * Caches the row's child views so each bind need not look them up; newView sets the fields,
	 * and bindView and setupProgressBar read them.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		ProgressBar progressBar;
		public TextView fileName;
		public TextView type;
		public ImageView image;
		public TextView size;

		public ViewHolder(IEntryCache cache) {
			super(cache);
		}

	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v;

		v = inflateWrappedView(inflater, parent, cursor, R.layout.messages_file_attachment, mode, entryCache);

		// The cast only holds if the tag set by inflateWrappedView is the holder built by
		// getViewHolderInstance.
		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.fileName = (TextView) v.findViewById(R.id.file_name);
		holder.type = (TextView) v.findViewById(R.id.type);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.size = (TextView) v.findViewById(R.id.size);
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.file_progress_bar);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery,
			IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);

		ViewHolder holder = (ViewHolder) view.getTag();
		// holder.data is read only after super.bindView has run; the cast assumes this entry is
		// used only for file events.
		FileEventData data = (FileEventData) holder.data;

		highlightText(holder.fileName, data.getData("data5"), searchQuery);
		long size = data.getSize();
		String sizeTxt = "";
		// A size of zero or less leaves the size text empty, and so does a formatting failure,
		// which is only logged.
		if (size > 0) {
			try {
				sizeTxt = Formatter.formatShortFileSize(context, size);
			} catch (NumberFormatException e) {
				Log.w("Incorrect format number:" + String.valueOf(size));
			}
		}
		holder.size.setText(sizeTxt);
		// The string under "data6" is used as a MIME type, both here and for the viewer intents.
		setImageAndType(holder.image, holder.type, data.getData("data6"));

		setupProgressBar(context, holder, data);

	}

	/**
	 * Picks the icon and label from the MIME subtype. "image/png" splits into ["image","png"], so
	 * "png" is looked up; with no match the generic document icon is shown with the label "PNG".
	 * An empty value, or a split into any other number of parts such as "text" or "a/b/c", gets
	 * the unknown-type label.
	 */
	private void setImageAndType(ImageView image, TextView type, String mime) {
		if (!TextUtils.isEmpty(mime)) {
			final String[] splitArray = mime.split("/");
			if (splitArray.length == 2) {
				MimeTypeResolver.Res res = MimeTypeResolver.getResourcesByMimetype(splitArray[1]);
				if (res != null) {
					image.setImageResource(res.getIconId());
					type.setText(res.getStringId());
				} else {
					image.setImageResource(R.drawable.ic_doc);
					type.setText(splitArray[1].toUpperCase());
				}
			} else {
				image.setImageResource(R.drawable.ic_doc);
				type.setText(R.string.document_type_unknown);
			}
		} else {
			image.setImageResource(R.drawable.ic_doc);
			type.setText(R.string.document_type_unknown);
		}
	}

	@Override
	public void onItemClick(View view, Activity parentActivity, Object cookie) {
		ViewHolder holder = (ViewHolder) view.getTag();
		openFileInExternalViewer(parentActivity, holder);
	}

	/**
	 * The string form of the resolved URI is used directly as a file path. An existing file goes
	 * out through a FileProvider content URI with read permission granted, so the receiving app
	 * can open it. A missing file is marked for full download and saved when no transfer is
	 * pending, and setupProgressBar opens it later; otherwise only a not-ready toast appears.
	 */
	private void openFileInExternalViewer(final Context context, ViewHolder holder) {
		final FileEventData data = ((FileEventData) holder.data);
		final Uri fileUri = data.resolveUri();
		final String mime = data.getData("data6");

		try {
			File file = new File(fileUri.toString());
			if (file.exists()) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri = FileProvider.getUriForFile(context,
						"com.dalromex.whizxpress.provider", file);
				intent.setDataAndType(contentUri, mime);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} else {
				if (!data.isPendingTransaction()) {
					data.setDownloadFullContent(true);
					data.saveForProcessing(context);
				} else {
					Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
				}
			}
		} catch (ActivityNotFoundException e) {
			Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The spinner shows only while the file is absent and a transfer is pending. The mark is
	 * cleared and saved before the viewer starts, so later rebinds of the row do not open the file
	 * again.
	 */
	private void setupProgressBar(Context context, ViewHolder holder, FileEventData data) {
		final Uri fileUri = data.resolveUri();
		final File file = new File(fileUri.toString());

		if (!file.exists() && data.isPendingTransaction()) {
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.GONE);
		}
		if (file.exists() && !data.isPendingTransaction() && data.hasDownloadFullContent()) {
			data.setDownloadFullContent(false);
			data.saveAndFinishProcessing(context);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri contentUri = FileProvider.getUriForFile(context,
					"com.dalromex.whizxpress.provider", file);
			intent.setDataAndType(contentUri, data.getData("data6"));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
				Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
			}
		}
	}

}
