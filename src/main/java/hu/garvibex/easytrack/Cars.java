package hu.garvibex.easytrack;

/**
 * List of actual cars
 *
 * Search can be made for complex text (plate number, car name)
 */
public class Cars extends tell.easytrack.Cars {
   
}
