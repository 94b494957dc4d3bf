package hu.taltalia.defendlocator;

/**
 * Gui for InfoWindow
 */
public class InfoWindow extends tell.easytrack.InfoWindow {}
