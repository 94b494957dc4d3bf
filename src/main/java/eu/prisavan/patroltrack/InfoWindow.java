package eu.prisavan.patroltrack;

/**
 * Gui for InfoWindow
 */
public class InfoWindow extends tell.easytrack.InfoWindow {}
