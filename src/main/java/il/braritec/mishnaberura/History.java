/*
 * Shows the screenshot of each filled history slot as a thumbnail in a Gallery and shows the
 * selected one full size in an ImageSwitcher. onCreate reads the slot count once from the
 * preferences that the web screens write. The gallery position is used directly as the slot number
 * in each file name. A click passes the slot through static fields of the web screen class chosen
 * by SDK level, then starts that class.
 */
package il.braritec.mishnaberura;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;

/**
 * Shows the screenshots of the history slots that the web screens stored;
 * choosing one reopens its page and scroll.
 *
 */
public class History extends Activity implements ViewSwitcher.ViewFactory,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	private ImageSwitcher mSwitcher;
	// number of filled slots, 0 to numOfHistory
	private int numOfShots;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		// The stored value is the index of the last filled slot, or -1 when it is absent, so a
		// stored 9 gives 10 shots and a missing key gives an empty gallery.
		numOfShots = getSharedPreferences(Webscreen.PREFS_NAME, MODE_PRIVATE).getInt("numOfHistory", -1) + 1;

		mSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
		// This is set before the gallery gets its listeners, because onItemSelected draws through
		// the views that makeView supplies.
		mSwitcher.setFactory(this);
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ShotAdapter());
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
	}

	// screenshot of history slot n, as storeHistory writes it
	private Drawable shot(int n) {
		// createFromPath gives null for a missing or undecodable file, so that cell or the large
		// view shows no image; slot 3 reads MishnaBerura/History_3.jpg.
		return Drawable.createFromPath(new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/", "History_" + n + ".jpg").getPath());
	}

	public View makeView() {
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return image;
	}

	/**
	 * shows the selected screenshot large
	 *
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		mSwitcher.setImageDrawable(shot(position));
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * reopens the chosen entry in the web screen of this platform
	 *
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent launchIntent;
		if (Build.VERSION.SDK_INT <= 18) {
			// The slot reaches the started screen through static fields, not intent extras, so
			// both fields are set before startActivity.
			Webscreenold.historyPosition = position;
			Webscreenold.restorePosition = 1;
			launchIntent = new Intent(this, Webscreenold.class);
		} else {
			Webscreen.historyPosition = position;
			Webscreen.restorePosition = 1;
			launchIntent = new Intent(this, Webscreen.class);
		}
		startActivity(launchIntent);
	}

	private class ShotAdapter extends BaseAdapter {

		public int getCount() {
			return numOfShots;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so every cell decodes its file again; each cell is 160 by
			// 120 pixels.
			ImageView image = new ImageView(History.this);
			image.setImageDrawable(shot(position));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setLayoutParams(new Gallery.LayoutParams(160, 120));
			return image;
		}
	}
} // end of History class
