/*
 * Mutable record of one car's identity and its last reported state; its public fields are read and
 * written directly. Cars filters lists of these records and shows them. The BALANCE_ constants are
 * the values huGoBalanceStatus takes, and it starts at BALANCE_EMPTY.
 */
package tell.easytrack;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarData implements Cloneable {

	public static final int BALANCE_UNDEFINED = 0;
	public static final int BALANCE_EMPTY = 1;
	public static final int BALANCE_LOW = 2;
	public static final int BALANCE_OK = 3;

	/**
	 * Cars shows this value as four or more hex digits after the product prefix and matches search
	 * text against it.
	 */
	public int ID = 0;
	public String ShortName = null;
	public String LongName = null;
	public String PlateNr = null;
	public String DriverId = null;
	public String IconName = null;
    public Bitmap IconBitmap = null;
	public boolean Active = false;
	public boolean Ign = false;
	public boolean Sleep = false;
	public boolean IsRegisteredOnHuGo = false;
	public int SecondsElapsed = 0;
	public Date lastUpdateTime = null;
    public int huGoBalanceStatus = BALANCE_EMPTY;
	public int jdbCategory = -1;
    public List<String[]> IdentificationGroupValues = new ArrayList<String[]>();

	public CarData(int id) {
		this.ID = id;
	}

    public boolean Panic = false;
    public boolean Alarm = false;
		// Diagnostics
    public boolean Private = false;
    public boolean Roaming = false;

	// GPS Online und ob gueltig
	public boolean GPSValid = false;
	// X-Koordinate
	public double GPSx = 0L;
	// Y-Koordinate
	public double GPSy = 0L;

	public int Speed = 0;

	// Sat
	public int Sats = 0;

	// Batteriespannung
	public double Battery = 0;

	// GSM
	public String Network = null;
	public int GSMPower = 0;

	// Auxiliary Temperatures
	public int Temp1 = -128;
	/**
	 * Temperatures start at -128 and fuel values at -65535, not zero, so a zero reading is
	 * distinct from the start value.
	 */
	public int Temp2 = -128;
	// Auxiliary Fuel
	public double Fuel1 = -65535L;
	public double Fuel2 = -65535L;

	public String Details = null;

	/**
	 * Object.clone makes a shallow copy, so the copy shares IconBitmap, lastUpdateTime and the
	 * IdentificationGroupValues list with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}

}
