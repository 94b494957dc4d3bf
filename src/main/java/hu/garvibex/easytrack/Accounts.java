package hu.garvibex.easytrack;

/**
 * List all accounts.
 * 
 * Call AccountAddOrEdit if required.
 * 
 * @see AccountAddOrEdit
 */
public class Accounts extends tell.easytrack.Accounts {	
}
