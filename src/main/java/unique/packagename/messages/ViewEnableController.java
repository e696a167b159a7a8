package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Enables one view only while every watched EditText holds non-blank text, and disables it
 * otherwise. Each add or remove, and each text change in any watched field, rechecks all fields
 * through the one shared TextWatcher.
 */
public class ViewEnableController {
	/**
	 * The set ignores a field that is added twice.
	 */
	private final Set<EditText> mObservedEditTextViews = new CopyOnWriteArraySet<EditText>();
	
	private View mControlledView;	
	private final TextWatcher mTextWatcher = new InputTextWatcher();
	
	public ViewEnableController(View controlledView){
		mControlledView = controlledView;
	}
	
	public void addMonitoredView(EditText observedView){
		observedView.addTextChangedListener(mTextWatcher);
		mObservedEditTextViews.add(observedView);
		updateState();		
	}
	
	/**
	 * Only a field that is actually watched is detached, so removing an unknown field leaves the
	 * controlled view's state unchanged.
	 */
	public void removeMonitoredView(EditText observedView){
		if(mObservedEditTextViews.contains(observedView)){
			observedView.removeTextChangedListener(mTextWatcher);
			mObservedEditTextViews.remove(observedView);
			updateState();		
		}
	}
	
	private void updateState(){
		if(checkEditTextViews()){
			mControlledView.setEnabled(true);		
		}
		else{
			mControlledView.setEnabled(false);
		}
	}
	
	/**
	 * Text is trimmed first, so a field holding only spaces counts as empty; with no watched
	 * fields the loop is skipped and the view is enabled.
	 */
	private boolean checkEditTextViews(){
		for(EditText view : mObservedEditTextViews){
			if(view.getText().toString().trim().equals("")){
				return false;
			}
		}
		
		return true;
	}
	
	class InputTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The recheck runs on every keystroke, before the Editable is final, which is enough
			// because only emptiness is tested.
			updateState();
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
	}
}
