package hu.taltalia.defendlocator;

/**
 * This is the main user interface.
 */
public class Main extends tell.easytrack.Main {
}
