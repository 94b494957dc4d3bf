package hu.taltalia.defendlocator;

/**
 * Application startup class.
 * 
 * Referenced in manifest.
 */
public class App extends tell.easytrack.App
{
}
