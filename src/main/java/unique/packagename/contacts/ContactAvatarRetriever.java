/*
 * Loads contact avatars off the UI thread and hands each result back through a caller-supplied
 * main-thread handler. loadAvatar builds a Worker for a uri, records it as the latest one for that
 * uri and posts it to a private background looper. The worker can either draw into an ImageView or
 * forward to an IAvatarHandler. It looks up the contact by phone number, asks the contact
 * repository for the photo, and delivers on the main thread. Delivery is dropped if the worker was
 * superseded, the activity is finishing or the validator rejects the uri. After destroy, loading
 * throws.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

import unique.packagename.features.avatarshape.AvatarShapeFactory;
import unique.packagename.util.IImageRepository;
import unique.packagename.util.LooperCreator;

public class ContactAvatarRetriever {
    /**
     * Receives results from the IAvatarHandler overload of loadAvatar; onAvatar is called from the
     * worker's main-thread delivery step.
     */
    public interface IAvatarHandler {
        /**
         * Avatar loaded, or null if none is available.
         */
        void onAvatar(String uri, Bitmap avatar);
    }

    /**
     * Background thread on which avatars are loaded
     */
    private Handler mHandler;

    /**
     * Holds the latest worker per uri, so a repeat request for the same uri can invalidate the
     * earlier one and only the newest result is applied; it is touched only inside the
     * synchronized methods.
     */
    private final HashMap<String/*uri*/, Worker> mWorkers = new HashMap<String, Worker>();

    /**
     * Each instance gets its own looper thread from LooperCreator, and destroy quits it.
     */
    public ContactAvatarRetriever() {
        mHandler = new Handler(new LooperCreator().getLooper());
    }

    /**
     * Posts a worker that draws its result into imageView using the default avatar shape. A
     * pending worker for the same uri is invalidated first, so two calls for "123" in a row leave
     * only the second to draw. Throws IllegalStateException after destroy.
     */
    public synchronized void loadAvatar(String uri, IUriValidator validator, ImageView imageView, Activity activity, Handler mainThreadHandler) {
        if(mHandler == null) {
            throw new IllegalStateException("Already destroyed");
        }

        Worker oldWorker = mWorkers.get(uri);
        if(oldWorker != null) {
            oldWorker.invalidate();
        }

        Worker worker = new SingleViewWorker(uri, validator, activity, mainThreadHandler, imageView);
        mWorkers.put(uri, worker);
        mHandler.post(worker);
    }

    /**
     * Follows the same flow as the ImageView overload, but the result, which may be null, goes to
     * handler.onAvatar together with the uri.
     */
    public synchronized void loadAvatar(String uri, IUriValidator validator, IAvatarHandler handler, Activity activity, Handler mainThreadHandler) {
        if(mHandler == null) {
            throw new IllegalStateException("Already destroyed");
        }

        Worker oldWorker = mWorkers.get(uri);
        if(oldWorker != null) {
            oldWorker.invalidate();
        }

        Worker worker = new ExternalAvatarHandlerWorker(uri, validator, activity, mainThreadHandler, handler);
        mWorkers.put(uri, worker);
        mHandler.post(worker);
    }

    /**
     * Quitting the looper discards workers still queued on it. Setting mHandler to null makes
     * later loadAvatar calls throw and turns a second destroy into a no-op.
     */
    public synchronized void destroy() {
        if(mHandler != null) {
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    class SingleViewWorker extends Worker {
        private ImageView mView;

        public SingleViewWorker(String uri, IUriValidator uriValidator, Activity activity, Handler mainThreadHandler, ImageView imageView) {
            super(uri, uriValidator, activity, mainThreadHandler);
            mView = imageView;
        }

        @Override
        protected void onBitmap(Bitmap avatar) {
            AvatarShapeFactory.getDefaultAvatarShape().displayAvatar(mView, avatar);
        }
    }

    class ExternalAvatarHandlerWorker extends Worker {
        private IAvatarHandler mAvatarHandler;

        public ExternalAvatarHandlerWorker(String uri, IUriValidator uriValidator, Activity activity, Handler mainThreadHandler, IAvatarHandler avatarHandler) {
            super(uri, uriValidator, activity, mainThreadHandler);
            mAvatarHandler = avatarHandler;
        }

        @Override
        protected void onBitmap(Bitmap avatar) {
            mAvatarHandler.onAvatar(mUri, avatar);
        }
    }

    /**
     * Runs on the background looper and also serves as the repository's image callback. Two
     * workers are equal when their uris are equal.
     */
    public static abstract class Worker implements Runnable, IImageRepository.IImageRepositoryCallback<Contact> {
        protected String mUri;
        private Handler mMainThreadHandler;
        private Activity mActivity;
        private IUriValidator mUriValidator;
        /**
         * Cleared by invalidate when a newer request for the same uri arrives. It is written on
         * the caller's thread and read on the main thread, hence the worker lock around both
         * accessors.
         */
        private boolean mValid = true;

        public Worker(String uri, IUriValidator uriValidator, Activity activity, Handler mainThreadHandler) {
            mUri = uri;
            mUriValidator = uriValidator;
            mActivity = activity;
            mMainThreadHandler = mainThreadHandler;
        }

        public synchronized void invalidate() {
            mValid = false;
        }

        public synchronized boolean isValid() {
            return mValid;
        }

        /**
         * Exceptions are logged rather than rethrown, so one failing lookup does not kill the
         * looper thread.
         */
        @Override
        public void run() {
            try {
                retrieve();
            } catch (Exception e) {
                Log.w("ContactAvatarRetriever error loading avatar: " + e);
            }
        }

        public void retrieve() {
            Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", mUri));
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(mUri, false);
            // Nothing is delivered when the number matches no contact or the contact id is
            // negative, so the view keeps whatever it already showed.
            if(contact == null || contact.getId() < 0) {
                return;
            }
            Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", contact));
            // The repository receives this worker as its callback. Besides the bitmap returned
            // here, it may therefore deliver another one later through onImageReady, and each
            // result goes through the same main-thread path and checks.
            final Bitmap bitmap = ContactsRepositoryImpl.getInstance().getContactPhoto(contact, this);
            Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s - using cached image", mUri));
            setAvatarUsingMainThread(bitmap);
        }

        private void setAvatarUsingMainThread(final Bitmap avatar) {
            // This is reached from the background looper or from the repository callback. It runs
            // inline only when already on the handler's thread and otherwise posts.
            if (isMainThread()) {
                setAvatar(avatar);
            } else {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setAvatar(avatar);
                    }
                });
            }
        }

        private boolean isMainThread() {
            return mMainThreadHandler.getLooper().getThread().equals(Thread.currentThread());
        }

        protected abstract void onBitmap(Bitmap avatar);

        /**
         * The checks run on the main thread at delivery time, not when the work was queued. A
         * request superseded in the meantime, an activity that started finishing, or a uri the
         * validator now rejects is therefore skipped. A null activity or null validator skips that
         * check, and exceptions from onBitmap are only logged.
         */
        private void setAvatar(final Bitmap avatar) {
            try {
                if(!isValid()) {
                    Log.w("ContactAvatarRetriever avatar setting skipped, invalid");
                    return;
                }
                if(mActivity != null && mActivity.isFinishing()) {
                    Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - activity no longer valid", mUri));
                    return;
                }
                if(mUriValidator != null && (!mUriValidator.isUriValid(mUri))) {
                    Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - uri no longer valid", mUri));
                    return;
                }
                Log.d("ContactAvatarRetriever setting avatar for: " + mUri);
                onBitmap(avatar);
            } catch (Exception e) {
                Log.w(String.format("ContactAvatarRetriever error setting avatar for uri:%s e:%s", mUri, e));
            }
        }

        private void showDebugDialog(final Bitmap avatar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            ImageView view = new ImageView(mActivity);
            view.setImageBitmap(avatar);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Equality uses the uri alone so that it agrees with hashCode.
         */
        @Override
        public boolean equals(Object other) {
            if(!(other instanceof Worker))
                return false;
            if(other == this)
                return true;
            return ((Worker)other).mUri.equals(mUri);
        }

        @Override
        public int hashCode() {
            return mUri.hashCode();
        }

        @Override
        public void onImageReady(Contact contact, Bitmap result) {
            Log.v(String.format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b", mUri, (result != null)));
            setAvatarUsingMainThread(result);
        }
    }

    public interface IUriValidator {
        boolean isUriValid(String uri);
    }
}
