/*
 * Builds executors; ServiceExecutorProvider calls it once to create its shared instance.
 */
package unique.packagename.service;

public interface IServiceExecutorFactory {
	public IServiceExecutor createServiceExecutor();
}
