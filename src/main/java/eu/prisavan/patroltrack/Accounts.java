package eu.prisavan.patroltrack;

/**
 * List all accounts.
 * 
 * Call AccountAddOrEdit if required.
 * 
 * @see AccountAddOrEdit
 */
public class Accounts extends tell.easytrack.Accounts {	
}
