package eu.prisavan.patroltrack;

/**
 * This is the main user interface.
 */
public class Main extends tell.easytrack.Main {
}
