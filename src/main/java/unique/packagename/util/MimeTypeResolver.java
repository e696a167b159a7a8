/*
 * Maps a document MIME subtype to a pair of resources, an icon and a label string, for showing
 * attachments.
 */
package unique.packagename.util;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;

public class MimeTypeResolver {

	public static class Res {

		private final int iconId;
		private final int stringId;

		public Res(int iconId, int stringId) {
			super();
			this.iconId = iconId;
			this.stringId = stringId;
		}

		public int getIconId() {
			return iconId;
		}

		public int getStringId() {
			return stringId;
		}

	}

	/**
	 * Keys are subtypes without the "application/" prefix, so "application/pdf" finds nothing
	 * while "pdf" does. The older and the XML-based Office formats share the same resources.
	 */
	private static final Map<String, Res> mimeTypeMap = new HashMap<String, MimeTypeResolver.Res>();
	
	static {
		mimeTypeMap.put("vnd.ms-excel", new Res(R.drawable.ic_excel, R.string.document_type_excel));
		mimeTypeMap.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", new Res(R.drawable.ic_excel, R.string.document_type_excel));
		mimeTypeMap.put("vnd.ms-powerpoint", new Res(R.drawable.ic_powerpoint, R.string.document_type_ppt));
		mimeTypeMap.put("vnd.openxmlformats-officedocument.presentationml.presentation", new Res(R.drawable.ic_powerpoint, R.string.document_type_ppt));
		mimeTypeMap.put("msword", new Res(R.drawable.ic_word, R.string.document_type_word));
		mimeTypeMap.put("vnd.openxmlformats-officedocument.wordprocessingml.document", new Res(R.drawable.ic_word, R.string.document_type_word));
		mimeTypeMap.put("pdf", new Res(R.drawable.ic_doc, R.string.document_type_pdf));
	}

	/**
	 * Lowercases before the lookup, so "PDF" matches "pdf". Unknown types give null, and a null
	 * argument throws NullPointerException.
	 */
	public static Res getResourcesByMimetype(String mimetype) {
		return mimeTypeMap.get(mimetype.toLowerCase());
	}
}
