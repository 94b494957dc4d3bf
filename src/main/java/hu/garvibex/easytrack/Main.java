package hu.garvibex.easytrack;

/**
 * This is the main user interface.
 */
public class Main extends tell.easytrack.Main {
}
