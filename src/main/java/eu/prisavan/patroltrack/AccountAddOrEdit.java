package eu.prisavan.patroltrack;

/**
 * Manages a single account
 * 
 * Add or edit
 */
public class AccountAddOrEdit extends tell.easytrack.AccountAddOrEdit {
}
