/*
 * Tests the account list, the add and edit screen and the hand-over of a picked account to Main,
 * all run under BrandRunner. Each test starts from Tracking.freshStart() and the two accounts
 * stored in setUp, so every count below (2 accounts, 3 list rows) comes from that string. The list
 * and editor are built directly with their extras, and a result is passed to Main by hand through
 * receiveResult. tearDown stops Main.easyCarUniverse, which is static and outlives each activity.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hu.taltalia.defendlocator.R;

/** The account list, adding and editing an account, and switching Main to another account. */
@RunWith(BrandRunner.class)
public class AccountsTest {
	@Before
	public void setUp() throws Exception {
		Tracking.freshStart();
		// Each record ends with ';' and holds three quoted, comma-separated fields: server, user
		// name and password. "demo" is at position 0 and "DEMO" at position 1, and the tests below
		// depend on that order.
		Tracking.settings().edit().putString("Accounts", "\"localhost\",\"demo\",\"demo\";\"localhost\",\"DEMO\",\"DEMO\";").commit();
	}

	@After
	public void tearDown() {
		// Main.easyCarUniverse is static, so stopping it keeps one test's polling from running on
		// into the next test.
		Main.easyCarUniverse.Stop();
	}

	private Accounts accounts() {
		// setup() runs create, start and resume, so the list is already filled when this returns.
		return Robolectric.buildActivity(hu.taltalia.defendlocator.Accounts.class, new Intent()).setup().get();
	}

	private static String row(ListView list, int position) {
		// Each row view is itself a TextView. Passing null as convertView makes the adapter build
		// a fresh view for that position.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void listsTheAccountsAndAnAddRowAndDeletesOne() {
		Accounts accounts = accounts();
		ListView list = accounts.findViewById(android.R.id.list);
		// Two stored accounts plus a trailing "Add account" row give three rows.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("demo", row(list, 0));
		assertEquals("DEMO", row(list, 1));
		assertEquals("Add account", row(list, 2));

		shadowOf(accounts).clickMenuItem(R.id.menu_add_account);
		Intent add = shadowOf(accounts).getNextStartedActivity();
		assertEquals(hu.taltalia.defendlocator.AccountAddOrEdit.class.getName(), add.getComponent().getClassName());
		// The default of 0 differs from the expected -1, so a pass shows that the add path really
		// put -1 (a new account) into the intent.
		assertEquals(-1, add.getIntExtra("AccountIndex", 0));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		Intent edit = shadowOf(accounts).getNextStartedActivity();
		assertEquals(hu.taltalia.defendlocator.AccountAddOrEdit.class.getName(), edit.getComponent().getClassName());
		// Here the default is -1, so reading 1 proves that the row's position was sent.
		assertEquals(1, edit.getIntExtra("AccountIndex", -1));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Deleting "demo" at row 0 leaves one account plus the add row, and "DEMO" moves up to row
		// 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("DEMO", row(list, 0));
	}

	/**
	 * An index of -1 opens an empty editor for a new account. Any other index opens the stored
	 * account at that position.
	 */
	private AccountAddOrEdit editor(int index) {
		Intent intent = new Intent().putExtra("AccountIndex", index);
		return Robolectric.buildActivity(hu.taltalia.defendlocator.AccountAddOrEdit.class, intent).setup().get();
	}

	@Test
	public void addsAnAccountOnTheChosenServerAndEditsOne() {
		AccountAddOrEdit add = editor(-1);
		Spinner server = add.findViewById(R.id.server);
		assertEquals("Defend Locator server", server.getSelectedItem());
		server.setSelection(1);
		((EditText) add.findViewById(R.id.username)).setText("bob");
		((EditText) add.findViewById(R.id.password)).setText("secret");
		// Saving finishes the editor and appends the account, so it lands at index 2 after the two
		// accounts from setUp.
		add.findViewById(R.id.save).performClick();
		assertTrue(add.isFinishing());
		AccountAddOrEdit.Account[] stored = AccountAddOrEdit.getAccounts(Tracking.settings());
		assertEquals(3, stored.length);
		assertEquals("127.0.0.1", stored[2].getServer());
		assertEquals("bob", stored[2].getUsername());
		assertEquals("secret", stored[2].getPassword());

		// Reopening index 2 loads that account's server back into the spinner and its name back
		// into the field. Saving then overwrites the account in place, so the length stays 3.
		AccountAddOrEdit edit = editor(2);
		assertEquals("Defend Locator backup server", ((Spinner) edit.findViewById(R.id.server)).getSelectedItem());
		assertEquals("bob", ((EditText) edit.findViewById(R.id.username)).getText().toString());
		((EditText) edit.findViewById(R.id.username)).setText("robert");
		edit.findViewById(R.id.save).performClick();
		stored = AccountAddOrEdit.getAccounts(Tracking.settings());
		assertEquals(3, stored.length);
		assertEquals("robert", stored[2].getUsername());
	}

	@Test
	public void blankUserNameIsRefused() {
		// A user name made only of spaces counts as missing: the editor shows a toast, stays open
		// and stores nothing, so two accounts remain.
		AccountAddOrEdit add = editor(-1);
		((EditText) add.findViewById(R.id.username)).setText("  ");
		add.findViewById(R.id.save).performClick();
		assertEquals("Missing values", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(2, AccountAddOrEdit.getAccounts(Tracking.settings()).length);
	}

	@Test
	public void pickingAnAccountMakesMainLogInWithIt() throws Exception {
		// Main needs the server running before it can log in with the login stored as account
		// "demo", car 0.
		Tracking.startServer();
		Tracking.storeLogin("demo", "demo", 0);
		Main main = Robolectric.buildActivity(hu.taltalia.defendlocator.Main.class).setup().get();
		// "Guard car" is what account "demo" shows on car 0.
		runUntil(() -> text(main, R.id.dash_carname).startsWith("Guard car"));
		main.findViewById(R.id.image_menu).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(hu.taltalia.defendlocator.Accounts.class.getName(), started.getComponent().getClassName());

		Accounts accounts = accounts();
		ListView list = accounts.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(1);
		assertTrue(accounts.isFinishing());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(accounts).getResultIntent());
		// The name "Car 3" and UserName "DEMO" show that Main logged in again with the picked
		// account.
		runUntil(() -> text(main, R.id.dash_carname).startsWith("Car 3"));
		assertEquals("DEMO", Main.easyCarUniverse.UserName);
	}
}
