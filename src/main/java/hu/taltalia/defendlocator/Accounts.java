package hu.taltalia.defendlocator;

/**
 * List all accounts.
 * 
 * Call AccountAddOrEdit if required.
 * 
 * @see AccountAddOrEdit
 */
public class Accounts extends tell.easytrack.Accounts {	
}
