package hu.garvibex.easytrack;

/**
 * Gui for InfoWindow
 */
public class InfoWindow extends tell.easytrack.InfoWindow {}
