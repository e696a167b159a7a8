/*
 * Lists the stored settings profiles as a single-choice list, lets the user add a profile by name
 * or delete one from a context menu, and applies the checked profile when the view is torn down.
 * One SettingsProfileStorage, created in onCreateView before the list is filled, backs every read
 * and write. onViewCreated checks the stored current profile, and onDestroyView switches profiles
 * only when the checked row differs from it. Each add or delete updates both the storage and the
 * adapter, so the two stay in step.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieListFragment;

public class SettingsProfileFragment extends VippieListFragment
{
	@Override
	public String getName(Context context)
	{
		return context.getString(R.string.settings_profiles);
	}

	private static final int MENU_ITEM_DELETE = 0;

	EditText profileNameEdit;
	private View profileAddBtn;

	private ArrayAdapter<String> adapter;
	private SettingsProfileStorage profileStorage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.profile_activity, container, false);
		profileNameEdit = (EditText) v.findViewById(R.id.profile_name);
		profileAddBtn = v.findViewById(R.id.profile_add);

		// Blank input is ignored; otherwise the name is stored first, then appended as a row, and
		// the field is cleared for the next entry.
		profileAddBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String newProfileName = profileNameEdit.getText().toString();

				if (!TextUtils.isEmpty(newProfileName))
				{
					profileStorage.addNewProfile(getActivity(), newProfileName);
					adapter.add(newProfileName);
					profileNameEdit.setText("");
				}
			}
		});

		// The storage is set here, after the listener is attached; clicks can only arrive once the
		// view is shown, by which point this field is assigned.
		profileStorage = new SettingsProfileStorage();
		// getAllProfiles writes the current name when the file is empty, so the list has at least
		// one row on first open.
		Map<String, ?> profiles = profileStorage.getAllProfiles(getActivity());
		// Rows are the stored profile names, in whatever order the preferences map yields its
		// keys.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>(profiles.keySet()));
		setListAdapter(adapter);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		registerForContextMenu(getListView());
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Starts the selection on the active profile, so leaving without touching the list changes
		// nothing.
		String currentProfile = profileStorage.getCurrentProfileName(getActivity());
		int index = adapter.getPosition(currentProfile);
		getListView().setItemChecked(index, true);
	}

	@Override
	public void onDestroyView()
	{
		// Switching is skipped when the checked profile is already current, because
		// changeProfileTo also re-points the settings file and reloads codecs.
		String currentProfile = profileStorage.getCurrentProfileName(getActivity());
		// If nothing is checked the position is -1 and no profile is applied.
		int pos = getListView().getCheckedItemPosition();
		String selectedProfile = pos == ListView.INVALID_POSITION ? null : adapter.getItem(pos);

		if (selectedProfile != null && !currentProfile.equals(selectedProfile))
		{
			profileStorage.changeProfileTo(getActivity(), selectedProfile);
		}
		// The list is read before super.onDestroyView(), which for a list fragment releases the
		// list view.
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Each row offers one action, delete, identified by MENU_ITEM_DELETE.
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
			case MENU_ITEM_DELETE:
				// The checked row cannot be deleted, since it is the profile applied when leaving;
				// for example, with row 2 checked, long-pressing row 2 shows the toast.
				if (getListView().getCheckedItemPosition() != info.position)
				{
					String toDelete = adapter.getItem(info.position);
					profileStorage.removeProfile(getActivity(), toDelete);
					adapter.remove(toDelete);
					// Deleting a row above the checked one shifts later rows up by one, so the
					// check moves with them; for example, with row 3 checked, deleting row 1 moves
					// the check to row 2.
					if (getListView().getCheckedItemPosition() > info.position)
					{
						getListView().setItemChecked(getListView().getCheckedItemPosition() - 1, true);
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
				}
				// The delete item is consumed here whether or not a profile was removed.
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}
}
