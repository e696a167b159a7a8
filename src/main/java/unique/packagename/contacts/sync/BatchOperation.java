/*
 * Collects ContentProviderOperation entries for the contacts provider and applies them in a single
 * applyBatch call against the ContactsContract authority. Callers queue operations with add, check
 * the pending count with size, and call execute to flush. Alongside the operations it keeps
 * image-cache keys (avatar URLs and contact, photo and raw-contact URIs), which are evicted from
 * the app image loader only after a batch applies without an exception. Neither list is
 * synchronized.
 */
package unique.packagename.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Class for managing contacts sync related mOperations
 */
public final class BatchOperation {
    private static final String TAG = "BatchOperation";

    private final ContentResolver mResolver;
    // List for storing the batch mOperations
    private final ArrayList<ContentProviderOperation> mOperations;

    /**
     * Cache keys waiting to be evicted. If applyBatch throws, they stay queued and are evicted by
     * the next successful execute.
     */
    private final ArrayList<String> mUpdateImageLoaderOperations;

    private Context mContext;

    public BatchOperation(Context context, ContentResolver resolver) {
        mContext = context;
        mResolver = resolver;
        mOperations = new ArrayList<ContentProviderOperation>();
        mUpdateImageLoaderOperations = new ArrayList<String >();
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    public void execute() {
        // An empty batch returns early with no provider call. Any queued cache keys are left for a
        // later call.
        if (mOperations.size() == 0) return;
        // Apply the mOperations to the content provider
        try {
            new StringBuilder("pre execute with operations count:").append(mOperations.size());
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
            // The list is cleared only after applyBatch returns. On OperationApplicationException
            // or RemoteException the same operations stay queued and are sent again by the next
            // execute.
            mOperations.clear();
            if (!mUpdateImageLoaderOperations.isEmpty()) {
                for (String uri : mUpdateImageLoaderOperations) {
                    AppImageLoader.getInstance().removeFromCache(uri);
                }
                mUpdateImageLoaderOperations.clear();
            }
        } catch (final OperationApplicationException e) {
            Log.e(TAG, " storing contact data failed", e);
        } catch (final RemoteException e) {
            Log.e(TAG, " storing contact data failed", e);
        }
    }
    public Context getContext() {
        return mContext;
    }

    /**
     * Example: with contactId 5 and rawId 9 it queues the Contacts URI with id 5, that URI plus
     * "/photo", and the RawContacts URI with id 9, plus the avatar URL when it is non-empty. Only
     * contactId is range-checked; rawId is used as given.
     */
    public void addUpdateImageLoaderOp(String avatarUrl, long contactId, long rawId) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            mUpdateImageLoaderOperations.add(avatarUrl);
        }
        if (contactId > -1) {
            String contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).toString();
            String raw = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId).toString();
            mUpdateImageLoaderOperations.add(contact);
            mUpdateImageLoaderOperations.add(contact + "/photo");
            mUpdateImageLoaderOperations.add(raw);
        }
    }
}
