/*
 * Lists the stored accounts by username and adds one extra row at the end for creating an account.
 * Tapping an account returns its index to the calling activity as the result and closes this
 * screen. Tapping the extra row or the add menu item opens the editor in add mode. A long press on
 * an account offers edit or delete. The adapter rereads preferences on every call, so
 * notifyDataSetChanged is enough to show changes after the editor returns or an account is
 * deleted.
 */
package tell.easytrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.taltalia.defendlocator.R;

/**
 * List all accounts.
 * 
 * Call AccountAddOrEdit if required.
 * 
 * @see AccountAddOrEdit
 */
public class Accounts extends ListActivity implements AdapterView.OnItemLongClickListener {
	
    /**
     * Turns a tell.easytrack class into the app's own class of the same simple name in the app's
     * package, or keeps the given class where there is none.
     */
    private Class<?> convertToAppClass(Class<?> superClass) {
        try {
            // Resolves against the application package name. For example, AccountAddOrEdit becomes
            // <package>.AccountAddOrEdit, the app's own subclass; if no such class exists, the
            // base class is used.
            return Class.forName(getPackageName() + "." + superClass.getSimpleName());
        } catch (ClassNotFoundException e) {
            return superClass;
        }
    }

	/**
	 * Managed dialog id. onCreateDialog builds the dialog the first time, and later showDialog
	 * calls reuse it, so the listener must read accountIndex when it is clicked rather than
	 * capture it.
	 */
	private static final int DIALOG_CONTEXT_MENU = 0;

	private AccountsAdapter adapter;
	/**
	 * Position of the account that was last long-pressed; the context dialog reads it to choose
	 * what to edit or delete.
	 */
	private int accountIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		adapter = new AccountsAdapter(this);
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setLongClickable(true);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.accounts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_add_account:
			Intent intent = new Intent(this, convertToAppClass(AccountAddOrEdit.class));
			intent.putExtra(Constants.ACCOUNT_INDEX, -1);
			startActivityForResult(intent, 0);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes whatever the result code is, because the editor writes preferences itself and
		// returns no data.
		adapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
		AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(settings);
		// A position equal to the number of accounts is the extra add row that the adapter
		// appends.
		if (position == accounts.length) {
			Intent intent = new Intent(this, convertToAppClass(AccountAddOrEdit.class));
			intent.putExtra(Constants.ACCOUNT_INDEX, -1);
			startActivityForResult(intent, 0);
		} else {
			// The caller reads the chosen account's position from ACCOUNT_INDEX in this result.
			Intent intent = new Intent();
			intent.putExtra(Constants.ACCOUNT_INDEX, position);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position,
			long id) {
		// Always true, so a long press does not also trigger onListItemClick.
		boolean consumed = true;
		SharedPreferences settings = getSharedPreferences(
				Constants.PREFERENCE_NAME, MODE_PRIVATE);
		AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(settings);
		if (position == accounts.length) {
			Intent intent = new Intent(this, convertToAppClass(AccountAddOrEdit.class));
			intent.putExtra(Constants.ACCOUNT_INDEX, -1);
			startActivityForResult(intent, 0);
		} else {
			accountIndex = position;
			showDialog(DIALOG_CONTEXT_MENU);
		}
		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_CONTEXT_MENU:
			Resources res = getResources();
			CharSequence[] items = { res.getString(R.string.account_edit),
					res.getString(R.string.account_delete) };
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.accounts)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							// Item 0 is edit and item 1 is delete, following the order of the
							// items array.
							if (item == 0) {
								Intent intent = new Intent(Accounts.this,
                                        convertToAppClass(AccountAddOrEdit.class));
								intent.putExtra(Constants.ACCOUNT_INDEX, accountIndex);
								startActivityForResult(intent, 0);
							} else if (item == 1) {
								SharedPreferences settings = getSharedPreferences(
										Constants.PREFERENCE_NAME, MODE_PRIVATE);
								AccountAddOrEdit.deleteAccount(settings,
										accountIndex);
								// Needed because deleting an account removes a row and shifts the
								// rows after it.
								adapter.notifyDataSetChanged();
							}
						}
					}).create();
			break;
		default:
			break;
		}
		return result;
	}

	private class AccountsAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public AccountsAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			SharedPreferences settings = getSharedPreferences(
					Constants.PREFERENCE_NAME, MODE_PRIVATE);
			AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(settings);
			// One extra row for adding an account. For example, 2 stored accounts give 3 rows:
			// positions 0 and 1 are accounts and 2 is the add row.
			return accounts.length + 1;
		}

		/**
		 * No item objects are kept here; each row is built from preferences in getView.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SharedPreferences settings = getSharedPreferences(
					Constants.PREFERENCE_NAME, MODE_PRIVATE);
			AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(settings);
			View view;
			// A new row is inflated on every call, and convertView is not reused.
			if (position < accounts.length) {
				view = layoutInflater.inflate(R.layout.template_row_account,
						null);
				TextView tv = (TextView) view.findViewById(R.id.item_title);
				tv.setText(accounts[position].getUsername());
			} else {
				view = layoutInflater.inflate(
						R.layout.template_row_account_italic, null);
			}
			return view;
		}
	}

}
