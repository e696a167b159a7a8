/*
 * Keeps one process-wide executor, built from the configured factory on the first request.
 * setFactory has to come before the first getServiceExecutor; changing the factory later does not
 * replace an executor that is already built.
 */
package unique.packagename.service;

public class ServiceExecutorProvider {

	private static IServiceExecutor sServiceExecutor;
	public static IServiceExecutorFactory sFactory;

	public synchronized static IServiceExecutor getServiceExecutor() {
		if (sServiceExecutor == null) {
			// If no factory has been set yet, this throws NullPointerException.
			sServiceExecutor = sFactory.createServiceExecutor();
		}
		return sServiceExecutor;
	}

	public synchronized static void setFactory(IServiceExecutorFactory serviceExecutorFactory) {
		sFactory = serviceExecutorFactory;
	}

	public synchronized static IServiceExecutorFactory getsFactory() {
		return sFactory;
	}
}
