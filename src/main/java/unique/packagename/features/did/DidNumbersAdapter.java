/*
 * Shows the owned numbers in an Android list, one row per number with a leading plus, a status
 * label and a formatted date. A boolean edit mode, switched by setEditMode, shows a delete button
 * on each row, and tapping that button hands the row's number to the callback given at
 * construction.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StringUtils;

public class DidNumbersAdapter extends BaseAdapter {

  private Context mContext;
  private ArrayList<DidNumber> mList;
  private IDidAdapterCallback mCallback;
  private boolean mEditMode = false;
  
  public DidNumbersAdapter(Context context, ArrayList<DidNumber> list, IDidAdapterCallback callback) {
    // Copies the given list, so later changes to the caller's list are not seen by the adapter.
    mList = new ArrayList<DidNumber>();
    mContext = context;
    mCallback = callback;
    mList.addAll(list);
  }
  
  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int position) {
    return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are recycled, so every field below is set again for each position rather than only on
    // first inflation.
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.did_numbers_list_row, null);
    }
    ImageView rowEdit = (ImageView) convertView.findViewById(R.id.row_edit);
    TextView rowText = (TextView) convertView.findViewById(R.id.row_text);
    TextView rowDate = (TextView) convertView.findViewById(R.id.row_date);
    TextView rowDescription = (TextView) convertView.findViewById(R.id.row_description);
    
    DidNumber didNumber = (DidNumber) getItem(position);
    String numberString = addPlusToNumber(didNumber.number);
    rowText.setText(numberString);    
    handleNumberStatus(rowDescription, didNumber.didStatus);
    handleEditBtn(rowEdit, didNumber);
    setDate(rowDate, didNumber);
    return convertView;
  }

  private String addPlusToNumber(String number) {
    // Prepends a plus only when it is missing, e.g. "4412" becomes "+4412" and "+4412" stays as it
    // is.
    if(number.charAt(0) != '+'){
      number = "+" + number;
    }
    return number;
  }
  
  private void handleNumberStatus(TextView rowDescription, String numberStatus) {
    // Cleared first so that a recycled row with an unknown status shows no stale label.
    rowDescription.setText("");
    if (DidNumber.STATUS_ACTIVE.equals(numberStatus)) {
      rowDescription.setText(R.string.did_next_payment);
    } else if (DidNumber.STATUS_CANCELED.equals(numberStatus)) {
      rowDescription.setText(R.string.did_expires);
    }
  }

  private void setDate(TextView rowDate, DidNumber didNumber) {
    String timestamp = didNumber.timestamp;
    // Parses with the pattern yyyy-MM-dd; an empty or unparsable timestamp leaves the date blank.
    if (!StringUtils.isNullOrEmpty(timestamp)) {
      try {
        Date date = DateAndTimeFormater.parseDateByFormatFromUTC(timestamp, "yyyy-MM-dd");
        rowDate.setText(DateAndTimeFormater.formatDateDayMedium(mContext, date));
      } catch (ParseException e) {
        rowDate.setText("");
        e.printStackTrace();
      }
    } else {
      rowDate.setText("");
    }
  }
  
  private void handleEditBtn(ImageView rowEdit, DidNumber didNumber) {    
    setEditBtnVisibility(rowEdit);    
    setEditListener(rowEdit, didNumber);
  }
  
  private void setEditBtnVisibility(ImageView rowEdit) {
    if (isInEditMode()) {
      rowEdit.setVisibility(View.VISIBLE);
    } else {
      rowEdit.setVisibility(View.GONE);
    }    
  }

  private void setEditListener(ImageView rowEdit, final DidNumber didNumber) {
    // The listener is set only in edit mode, when the button is visible; outside edit mode the
    // button is gone.
    if (isInEditMode()) {
      rowEdit.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          mCallback.onNumberToDelete(didNumber);
        }
      });
    }
  }

  public void setEditMode(boolean isInEditMode) {
    mEditMode = isInEditMode;
    // Redraws all rows so that each getView applies the new button visibility.
    notifyDataSetChanged();
  }
  
  public boolean isInEditMode() {
    return mEditMode;
  }
  
}
