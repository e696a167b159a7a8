/*
 * Default factory that returns a new ServiceExecutor for the context given at construction on each
 * call.
 */
package unique.packagename.service;

import android.content.Context;

public class ServiceExecutorFactory implements IServiceExecutorFactory {
	private Context mContext;

	public ServiceExecutorFactory(Context context) {
		mContext = context;
	}

	@Override
	public IServiceExecutor createServiceExecutor() {
		return new ServiceExecutor(mContext);
	}
}
