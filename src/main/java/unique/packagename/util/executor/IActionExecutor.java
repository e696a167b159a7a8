/*
 * Contract for an action executor: posting at the back or front, with init and destroy around its
 * use.
 */
package unique.packagename.util.executor;

/**
 * 执行队列 支持根据类型删除action
 */
public interface IActionExecutor<T> {

    boolean containsActionsOfType(Class<? extends T> type);

    void removeActionsOfType(Class<? extends T> type);

    void post(T action);

    void postAtFront(T action);

    void init();

    void destroy();
}
