package tell.easytrack;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of Main, which tells a listener when the user drags on it.
 */
public class CustomMapFragment extends SupportMapFragment {

	public interface OnDragListener {
		void onDrag(MotionEvent motionEvent);
	}

	private OnDragListener onDragListener;

	public void setOnDragListener(OnDragListener onDragListener) {
		this.onDragListener = onDragListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TouchableWrapper wrapper = new TouchableWrapper(getActivity());
		wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
		return wrapper;
	}

	/**
	 * Sees every touch on the map's view before the map does.
	 */
	private class TouchableWrapper extends FrameLayout {
		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE && onDragListener != null) {
				onDragListener.onDrag(event);
			}
			return super.dispatchTouchEvent(event);
		}
	}
}
