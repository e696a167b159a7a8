package unique.packagename.messages.forward;

/**
 * Listener signalling that the number of items selected (checked/pressed) has
 * changed.
 */
public interface ItemSelectionChangeListener {
	/**
	 * Called with no arguments; listeners must query the selection count themselves.
	 */
	public void onItemSelectionStateChange();
}
