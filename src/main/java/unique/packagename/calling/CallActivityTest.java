/*
 * Declares an empty public class in the calling package; it holds no state or behavior.
 */
package unique.packagename.calling;

public class CallActivityTest {
}
