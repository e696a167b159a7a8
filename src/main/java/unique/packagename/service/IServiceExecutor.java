/*
 * Contract for handing runnables to a backing service once it is ready, with two ways of closing.
 */
package unique.packagename.service;

public interface IServiceExecutor {
	public void execute(Runnable r);
	public void close();
	public void closeIfInitOnly();
}
