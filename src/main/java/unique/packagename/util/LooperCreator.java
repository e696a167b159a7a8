/*
 * Lazily starts one background thread that runs a Looper and hands out that Looper, blocking
 * callers until the thread has published it; getLooperThread returns null until the first
 * getLooper call.
 */
package unique.packagename.util;

import android.os.Looper;

/** Helper class to create virtual Looper loops when there is no UI thread */
public class LooperCreator {
	
	LooperThread mThread;
	
	public synchronized Looper getLooper(){
		if(mThread == null){
			mThread = new LooperThread();
			mThread.start();
		}
		return mThread.getLooper();
	}
	
	public Thread getLooperThread(){
		return mThread;
	}
	
	static class LooperThread extends Thread {
		Looper mLooper;

		private LooperThread() {
		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (this) {
				mLooper = Looper.myLooper();
				notifyAll();
			}
			Looper.loop();
		}
		
		public synchronized Looper getLooper() {
			// Waits on the thread's monitor until run() sets mLooper and calls notifyAll; an
			// interrupt does not end the wait.
			while (mLooper == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			return mLooper;
		}
	}
}
