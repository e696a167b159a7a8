/*
 * Renders a file attachment as a gallery item and opens it in another app on click. newView caches
 * the child views in the holder, and bindView fills in the name, size, type icon and label the
 * same way the file message entry does. Unlike that entry, it has no progress bar and does not
 * open the file by itself after a download. It also hands the viewer a plain file URI.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileGalleryEventEntry extends EventEntry {

	public FileGalleryEventEntry() {
		super();
	}

	/**
	 * Child views are looked up once in newView and reused on every bind.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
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
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v;

		v = inflateWrappedView(inflater, parent, cursor, R.layout.file_gallery_attachment_item,
				mode, entryCache);

		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.fileName = (TextView) v.findViewById(R.id.file_name);
		holder.type = (TextView) v.findViewById(R.id.type);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.size = (TextView) v.findViewById(R.id.size);
		holder.date = (TextView) v.findViewById(R.id.date);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery,
			IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);

		ViewHolder holder = (ViewHolder) view.getTag();
		// The cast assumes this entry is bound only to file events; the value under "data5"
		// becomes the highlighted file name.
		FileEventData data = (FileEventData) holder.data;

		highlightText(holder.fileName, data.getData("data5"), searchQuery);
		long size = data.getSize();
		String sizeTxt = "";
		// A size of zero or less, or a failed format, leaves the size text empty.
		if (size > 0) {
			try {
				sizeTxt = Formatter.formatShortFileSize(context, size);
			} catch (NumberFormatException e) {
				Log.w("Incorrect format number:" + String.valueOf(size));
			}
		}
		holder.size.setText(sizeTxt);
		setImageAndType(holder.image, holder.type, data.getData("data6"));
	}

	/**
	 * Uses the MIME subtype: "application/pdf" splits into two parts and "pdf" is looked up. An
	 * unmatched subtype is shown upper-cased with the generic document icon. An empty value, or
	 * any other part count, shows the unknown-type label.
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
	 * The resolved URI's string is used as a file path. An existing file is sent in an ACTION_VIEW
	 * intent with a file URI and the "data6" MIME type, without a read-permission flag. A missing
	 * file is marked for full download and saved unless a transfer is pending, and a not-ready
	 * toast is shown in both cases.
	 */
	private void openFileInExternalViewer(Context context, ViewHolder holder) {
		final FileEventData data = (FileEventData) holder.data;
		final Uri fileUri = data.resolveUri();
		final String mime = data.getData("data6");

		try {
			File file = new File(fileUri.toString());
			if (file.exists()) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mime);
				context.startActivity(intent);
			} else {
				if (!data.isPendingTransaction()) {
					data.setDownloadFullContent(true);
					data.saveForProcessing(context);
					Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
				}
			}
		} catch (ActivityNotFoundException e) {
			Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}
	}

}
