/*
 * Shows the cars held in Main.easyCarUniverse and narrows them by search text. filteredCars is the
 * only list the adapter reads. The text watcher rebuilds it whenever the text changes, and
 * onResume clears the search and copies every car into it. Choosing a row returns that car's
 * position in the full list, not in the filtered one, and only when the universe's list is valid.
 */
package tell.easytrack;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.taltalia.defendlocator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of actual cars
 *
 * Search can be made for complex text (plate number, car name)
 */
public class Cars extends ListActivity {
   
    private CarsAdapter adapter;
    /**
     * Replaced with a new list on each change rather than modified in place; the list stays empty
     * while the universe's list is null or not valid.
     */
    public List<CarData> filteredCars = new ArrayList<CarData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cars);
        EditText editSearch = (EditText) findViewById(R.id.editSearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
           	    // The search ignores case because both the search text and the compared texts are
           	    // uppercased.
           	    String search = s.toString().toUpperCase();
           	    filteredCars = new ArrayList<CarData>();
           	    if (search.length() == 0) {
	           	    if ((Main.easyCarUniverse.Cars != null) && (Main.easyCarUniverse.CarListValid)) {
		           	    filteredCars = new ArrayList<CarData>(Main.easyCarUniverse.Cars);
           	    	}
           	    }
           	    else if ((Main.easyCarUniverse.Cars != null) && (Main.easyCarUniverse.CarListValid)) {
           	    	// Each car is matched against the same two texts its row shows. Example:
           	    	// ShortName "Van", PlateNr "ABC123", ID 26 gives "Van (ABC123)" and "(" +
           	    	// prefix + "001A)", so the search "001a" finds it by its hex id.
           	    	for (CarData car : Main.easyCarUniverse.Cars) {
           	    		String shortName = car.ShortName;
           	    		if (car.PlateNr != null) shortName += " (" + car.PlateNr + ")";
           	    		String longName = (car.LongName != null ? car.LongName + " " : "") + "(" + String.format("%s%04X", Constants.PRODUCT_PREFIX, car.ID) + ")";
           	    		if(shortName.toUpperCase().contains(search) || longName.toUpperCase().contains(search)) {
           	    			filteredCars.add(car);
           	    		}
           	    	}
           	    }
           	    adapter.notifyDataSetChanged();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        }); 
        // The adapter is set after the watcher is attached; the watcher only runs on later text
        // changes, and by then it can call adapter.
        adapter = new CarsAdapter(this);
        setListAdapter(adapter);
    }

	@Override
	protected void onResume() {
		super.onResume();
   		EditText editSearch = (EditText) findViewById(R.id.editSearch);
   		// Clearing the search resets the filter, and changing the text this way also runs the
   		// watcher.
   		editSearch.setText("");
   	    filteredCars = new ArrayList<CarData>();
       	if ((Main.easyCarUniverse.Cars != null) && (Main.easyCarUniverse.CarListValid)) {
           	filteredCars = new ArrayList<CarData>(Main.easyCarUniverse.Cars);
       	}
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		int pos = -1;
    	if ((Main.easyCarUniverse.Cars != null) && (Main.easyCarUniverse.CarListValid)) {
    		// Maps the filtered row back to the full list with indexOf. If the list is invalid or
    		// the car is no longer in it, pos stays -1 and the click does nothing.
    		pos = Main.easyCarUniverse.Cars.indexOf(filteredCars.get(position));
       	}
        if (pos >= 0) {
            Intent intent = new Intent();
            intent.putExtra(Constants.CAR_INDEX, pos);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class CarsAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public CarsAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return filteredCars.size();
        }

        public Object getItem(int position) {
        	// Positions past the filtered list give null instead of throwing.
        	return (filteredCars.size() > position) ? filteredCars.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = layoutInflater.inflate(R.layout.template_row_car, null);
        	if (filteredCars.size() > position) {
        		CarData car = filteredCars.get(position);
	            ImageView iv = (ImageView) view.findViewById(R.id.car_logo);
				iv.setImageBitmap(car.IconBitmap);
                TextView tv1 = (TextView) view.findViewById(R.id.item_title);
	            if (car.PlateNr != null) 
		            tv1.setText(car.ShortName + " (" + car.PlateNr + ")");
            	else 
		            tv1.setText(car.ShortName);
                TextView tv2 = (TextView) view.findViewById(R.id.item_subtitle);
	            tv2.setText((car.LongName != null ? car.LongName + " " : "") + "(" + String.format("%s%04X", Constants.PRODUCT_PREFIX, car.ID) + ")");
            	ImageView ledImage = (ImageView) view.findViewById(R.id.ign_led);
            	ImageView padlockImage = (ImageView) view.findViewById(R.id.padlock);
        		// Without Android access every row shows a padlock and no LED; with access it
        		// shows the LED for that car and no padlock.
        		if (!Main.easyCarUniverse.isAndroidAccess) {
        			padlockImage.setImageResource(R.drawable.padlock);
        			ledImage.setImageBitmap(null);
        		}
        		else {
        			padlockImage.setImageBitmap(null);
        			ledImage.setImageResource(getLedIcon(car));
        		}
        	}
            return view;
        }
    }

	/**
	 * Sleep takes priority over everything else: a sleeping car shows yellow even when Active and
	 * Ign are true. Otherwise an active car shows green with ignition and ICON_ID_NO_IGN without
	 * it, and an inactive car shows ICON_ID_CAR_INACTIVE.
	 */
	public static int getLedIcon(CarData car) {
    	int ledIcon;
    	if (car.Sleep) 
    		ledIcon = R.drawable.led_yellow; 
    	else if (car.Active)
    		if (car.Ign)
    			ledIcon = R.drawable.led_green;
    		else
    			ledIcon = Constants.ICON_ID_NO_IGN;
    	else
    		ledIcon = Constants.ICON_ID_CAR_INACTIVE;
    	
    	return ledIcon;
	}

}
