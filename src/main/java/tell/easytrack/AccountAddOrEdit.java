/*
 * Screen that adds or edits one account (server, username, password), plus static helpers that
 * keep the whole account list as a single string in private shared preferences. The integer extra
 * under ACCOUNT_INDEX picks the mode: -1 adds a new account, any other value fills the form from
 * the stored account at that position and later overwrites it. The server spinner shows entries
 * from one string array, while the value that is saved comes from a second array at the same
 * position. Every helper parses the stored string again, changes the list and then writes all of
 * it back.
 */
package tell.easytrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hu.taltalia.defendlocator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages a single account
 * 
 * Add or edit
 */
public class AccountAddOrEdit extends Activity {
	
	/**
	 * Immutable holder for one stored account; its values are written to preferences exactly as
	 * given, with no escaping.
	 */
	public static class Account {
		private String server;
		private String username;
		private String password;

		public Account(String server, String username, String password) {
			this.server = server;
			this.username = username;
			this.password = password;
		}

		public String getServer() {
			return server;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * -1 means add mode. Otherwise this is a position in the stored list, read from the intent in
	 * onCreate and used again when the account is saved.
	 */
	private int accountIndex = -1;
	private Account[] accounts = null;
    /**
     * These two resource arrays are used in parallel: entry i of the first is the text shown in
     * the spinner, and entry i of the second is the server value stored for it.
     */
    private int serverArrayId = Constants.SERVER_ARRAY;
    private int serverArrayRealId = Constants.SERVER_ARRAY_REAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_add_or_edit);

		Intent intent = getIntent();
		accountIndex = intent.getIntExtra(Constants.ACCOUNT_INDEX, -1);
        String server;
		// In edit mode the index must be a valid position in the stored list, or the array access
		// throws.
		if (accountIndex != -1) {
			SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
			accounts = getAccounts(settings);
			TextView usernameTV = (TextView) findViewById(R.id.username);
			TextView passwordTV = (TextView) findViewById(R.id.password);
			server = accounts[accountIndex].getServer();
			usernameTV.setText(accounts[accountIndex].getUsername());
			passwordTV.setText(accounts[accountIndex].getPassword());
		} else server = Constants.MAP_SERVER;

        Spinner serverSpinner = (Spinner) findViewById(R.id.server);
        String[] fakeServers = getResources().getStringArray(serverArrayId);
        ArrayAdapter<String> spinnerArrayAdapter = new SimpleSpinnerArrayAdapter(this, fakeServers);
        serverSpinner.setAdapter(spinnerArrayAdapter);
        String[] realServers = getResources().getStringArray(serverArrayRealId);
        // The stored server is looked up among the real values, and its position selects the
        // matching display name. For example, a server equal to the second real entry selects
        // spinner row 1; a server not in the array selects row 0.
        int realIndex = Arrays.asList(realServers).indexOf(server);
        if (realIndex < 0) {
            realIndex = 0;
        }
        serverSpinner.setSelection(realIndex);

		Button applyButton = (Button) findViewById(R.id.save);
		applyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Spinner serverSpinner = (Spinner) findViewById(R.id.server);
				TextView usernameTV = (TextView) findViewById(R.id.username);
				TextView passwordTV = (TextView) findViewById(R.id.password);
				String server = serverSpinner.getSelectedItem().toString();
                // FakeServer nevéből a Server megkeresése
                String[] fakeServers = getResources().getStringArray(serverArrayId);
                String[] realServers = getResources().getStringArray(serverArrayRealId);
                // The display name is mapped back by position; indexOf returns the first match, so
                // the display names must be distinct for each one to map to its own server.
                int fakeIndex = Arrays.asList(fakeServers).indexOf(server);
                server = realServers[fakeIndex]; // A mentéshez a megfelelő szervert adjuk vissza
				String username = usernameTV.getText().toString();
				String password = passwordTV.getText().toString();
				// Server and username must contain non-blank text, but the password may be empty.
				// On success the activity writes the account and closes; otherwise it shows a
				// toast and stays open.
				if (server.trim().length() != 0 && username.trim().length() != 0) {
					Account account = new Account(server, username, password);
					SharedPreferences settings = getSharedPreferences(
							Constants.PREFERENCE_NAME, MODE_PRIVATE);
					addOrEditAccount(settings, accountIndex, account);
					finish();
				} else {
					Toast.makeText(
							AccountAddOrEdit.this,
							AccountAddOrEdit.this.getResources().getString(
									R.string.missing_values),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Each record is a run of the form "server","username","password"; and the lazy groups stop at
	 * the first closing delimiter. Example: "a","b","c";"d","e","f"; gives two accounts, a/b/c and
	 * d/e/f. Text outside complete records is skipped, and a missing key gives an empty list.
	 */
	private static ArrayList<Account> getAccountList(SharedPreferences settings) {
		ArrayList<Account> accList = new ArrayList<Account>();
		String accountsString = settings.getString(Constants.ACCOUNTS, "");
		Pattern pattern = Pattern
				.compile("(\")(.*?)(\",\")(.*?)(\",\")(.*?)(\";)");
		Matcher matcher = pattern.matcher(accountsString);
		while (matcher.find()) {
			accList.add(new Account(matcher.group(2), matcher.group(4), matcher
					.group(6)));
		}
		return accList;
	}

	/**
	 * The position of an account in this array is the index that addOrEditAccount, deleteAccount
	 * and the Accounts list all use.
	 */
	public static Account[] getAccounts(SharedPreferences settings) {
		return getAccountList(settings).toArray(new Account[0]);
	}

	/**
	 * Writes the same format the parser reads, in list order, and replaces the key. commit()
	 * writes synchronously.
	 */
	private static void saveAccountList(SharedPreferences settings,
			ArrayList<Account> accList) {
		String accString = "";
		for (Account acc : accList) {
			accString += "\"" + acc.getServer() + "\",\"" + acc.getUsername()
					+ "\",\"" + acc.getPassword() + "\";";
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Constants.ACCOUNTS, accString);
		editor.commit();
	}

	/**
	 * A non-negative index replaces the account at that position, and that position must exist or
	 * set throws. A negative index appends.
	 */
	private void addOrEditAccount(SharedPreferences settings, int index,
			Account account) {
		ArrayList<Account> accList = getAccountList(settings);
		if (index >= 0) {
			accList.set(index, account);
		} else {
			accList.add(account);
		}
		saveAccountList(settings, accList);
	}

	/**
	 * Removing an account shifts every later account down by one, so any index held elsewhere
	 * points one place further on afterwards.
	 */
	public static void deleteAccount(SharedPreferences settings, int index) {
		ArrayList<Account> accList = getAccountList(settings);
		accList.remove(index);
		saveAccountList(settings, accList);
	}
	
	/**
	 * Matches on username only, ignoring the server, and returns the first match in stored order.
	 * Returns null when no account matches.
	 */
	public static Account getAccountByName(SharedPreferences settings, String name) {
		Account res = null;
		ArrayList<Account> accList = getAccountList(settings);
		for (Account acc : accList) {
			if (acc.getUsername().equals(name)) {
				res = acc;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Seeds the given account only when the parsed list is empty; an existing list is left
	 * unchanged.
	 */
	public static void CheckAndSetDefaultAccount(SharedPreferences settings, String srv, String user, String pwd) {
		ArrayList<Account> accList = getAccountList(settings);
		if (accList.size() == 0) {
			Account account =new Account(srv, user, pwd);
			accList.add(account);
			saveAccountList(settings, accList);
		}
		
	}
	
    public class SimpleSpinnerArrayAdapter extends ArrayAdapter<String> {
        public SimpleSpinnerArrayAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public SimpleSpinnerArrayAdapter(Context context, List<String> objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }


        /**
         * Drop-down rows are shown without the check mark that the platform layout would draw.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null && view instanceof CheckedTextView) {
                ((CheckedTextView) view).setCheckMarkDrawable(null); // removes the check mark
            }
            return view;
        }
    }

}
