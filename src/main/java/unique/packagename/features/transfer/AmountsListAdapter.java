/*
 * Adapts a list of TransferProduct top-up offers to rows that show each destination amount with
 * its source cost, each row checkable through its radio button. Entries come from setEntries, and
 * until then the list counts as empty. Rows are recycled through a holder stored in the view's
 * tag.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class AmountsListAdapter extends BaseAdapter  {
	private LayoutInflater mLayoutInflater;
    private ArrayList<TransferProduct> mEntries;
    
    public AmountsListAdapter(Context context) { 
    	mLayoutInflater = LayoutInflater.from( context );        
    }

    public void setEntries(ArrayList<TransferProduct> products) {
    	// No change notification is sent, so entries must be set before the adapter is attached,
    	// as SelectAmountFragment does.
    	mEntries = products;
    }
    
	@Override
	public int getCount() {
		if (mEntries != null) {
			return mEntries.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// The ListView only asks for positions below getCount, which is 0 for a null list.
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0; callers go by checked position, not id.
		return 0;
	}

	static class AmountsViewHolder {
        TextView price;
        TextView cost;
        AmountsRow row;
        
        private AmountsViewHolder() {}
        
        public static AmountsViewHolder createViewHolder(View view) {
        	AmountsViewHolder holder = new AmountsViewHolder();
        	holder.price = (TextView) view.findViewById(R.id.recharge_row_desc);
        	holder.cost = (TextView) view.findViewById(R.id.recharge_row_value);
        	holder.row = (AmountsRow) view.findViewById(R.id.amounts_row);
        	// The row gets its own radio button so that its Checkable methods, which the ListView
        	// calls in single-choice mode, can show the selection.
        	holder.row.setRadio((RadioButton) view.findViewById(R.id.amounts_radio));
        	
        	return holder;
        }
    } 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AmountsViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.amounts_list_row, null);
            holder = AmountsViewHolder.createViewHolder(convertView);
            
            convertView.setTag(holder);
        } else {
            holder = (AmountsViewHolder)convertView.getTag();
        }
        
        holder.price.setText(mEntries.get(position).getDestAmountFormatted());
        holder.cost.setText(mEntries.get(position).getSrcAmountFormatted());
        
		return convertView;
	}
}
