/*
 * Shows a vertical menu whose entries come from the menuItems(), menuTitle() and
 * menuIconResourceId() hooks, which subclasses override. When a title exists, list row 0 shows it
 * and every later row maps one slot back into the item array. Tapping an item builds a fragment
 * from the item's class name in this package and pushes it. While the list scrolls, each visible
 * row's content is shifted sideways along a sine of its vertical position, and the header shows
 * the connected Bluetooth device's name.
 */
package com.bralavex.automotive.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout;
import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.BluetoothClassicManager;

import fr.arnaudguyon.smartfontslib.FontTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuFragment extends BaseFragment {

	protected enum MenuItemType {
		Screen,
		Menu
	};

	/**
	 * One menu entry: the label, an icon resource that is hidden when 0 or less, and the simple
	 * name of the fragment class opened on tap.
	 */
	protected class MenuItem {
		public MenuItemType type;
		public String className;
		public String name;
		public int iconResourceId;

		public MenuItem( String name, MenuItemType type, String className, int iconResourceId ) {
			this.type = type;
			this.name = name;
			this.className = className;
			this.iconResourceId = iconResourceId;
		}
	}

	final private Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

	private MenuAdapter mAdapter;
	private ListView mListView;
	private int yScroll = 0;

	/**
	 * The usable height: display height minus a fixed 40 px and minus the navigation bar when the
	 * platform defines one. It is both the side of the square mask and the period of the sine in
	 * updateItemPositions.
	 */
	private float screenHeight;
	private float screenWidth;
	private int leftMargin = 0;

	private ImageView hdxLogoImage;
	private ImageView rtxLogoImage;
	private int topItemPos = 0;

	/**
	 * Converts dp to pixels with the display density and truncates toward zero, e.g. 2 dp at
	 * density 2.75 gives 5 px.
	 */
	private int dp2px( int dp ) {
			return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics() );
	}
	private FontTextView blueToothName;

	public class MenuAdapter extends BaseAdapter {

		private Context mContext;
		private MenuItem mDataSource[];
		private LayoutInflater mInflater;

		public MenuAdapter( Context context, MenuItem[] items ) {
			mContext = context;
			mDataSource = items;
			mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount() {
			// Adds one row for the title when there is one, e.g. 4 items with a title give 5 rows;
			// the ListView's own header and footer are not counted here.
			return mDataSource.length + ( menuTitle() != null ? 1 : 0 );
		}

		@Override
		public Object getItem( int position ) {
			return mDataSource[ position ];
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {

			// Inflates a new row on every call and never reuses convertView, so each row gets its
			// own colours and listener from scratch.
			View rowView = mInflater.inflate(R.layout.menu_item, parent, false );
			TextView nameTextView = (TextView) rowView.findViewById(R.id.name);
			ImageView iconImageView = (ImageView) rowView.findViewById(R.id.icon);
			boolean hasListener = false;

			int dataPos = position;

			// The title row gets the top colours and no click listener, so tapping it does
			// nothing.
			if( menuTitle() != null && position == 0 ) {
				rowView.setBackgroundColor( getResources().getColor( R.color.colorMenuTopBackground ) );
				nameTextView.setTextColor( getResources().getColor( R.color.colorMenuTopForeground ) );
				nameTextView.setText( menuTitle() );
				if( menuIconResourceId() > 0 ) {
					iconImageView.setVisibility( View.VISIBLE );
					iconImageView.setImageResource( menuIconResourceId() );
				} else {
					iconImageView.setVisibility( View.GONE );
				}
			} else {
				hasListener = true;
				// Maps list position to array index, e.g. with a title, position 3 reads item 2.
				if( menuTitle() != null )
					dataPos--;
				nameTextView.setText(mDataSource[ dataPos ].name);
				if( mDataSource[ dataPos ].iconResourceId > 0 ) {
					iconImageView.setVisibility( View.VISIBLE );
					iconImageView.setImageResource( mDataSource[ dataPos ].iconResourceId );
				} else {
					iconImageView.setVisibility( View.GONE );
				}
			}
			if( hasListener ) {
				// Captures the index now, so the click opens the same item this row displays.
				final int clickPos = dataPos;
				rowView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Log.d( "x", "onclick " + nameTextView.getText());
						MenuItem item = mDataSource[ clickPos ];
						// Fragment.instantiate needs the full class name, so the item's simple
						// name is prefixed with this package; the class must extend BaseFragment
						// and have a public no-argument constructor.
						BaseFragment fragment = (BaseFragment) instantiate( getActivity(), "com.bralavex.automotive.fragments." + item.className );
						push(fragment);
					}
				} );
			}

			return rowView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.menu, container, false);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y - 40;

		Resources resources = getContext().getResources();
		// Looks up the platform's navigation bar height by resource name; when no such resource
		// exists the id is 0 and the height is left as it is.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			screenHeight -= resources.getDimensionPixelSize(resourceId);
		}

		//the mask
		MaskableFrameLayout maskFrame = rootView.findViewById( R.id.mask_frame );
		FrameLayout.LayoutParams maskFrameParams = (FrameLayout.LayoutParams) maskFrame.getLayoutParams();
		// Makes the mask frame a square with the usable height as its side.
		maskFrameParams.width = (int) screenHeight;
		maskFrameParams.height = (int) screenHeight;
		leftMargin = maskFrameParams.getMarginStart();
		maskFrame.setLayoutParams( maskFrameParams );
		logger.debug("screen size: {},{} leftMargin: {}", screenWidth, screenHeight, leftMargin);

		mListView = rootView.findViewById(R.id.list_view);

		View header = new View(getContext());
		// Blank 150 px header and 200 px footer pad the ends of the list. ListView counts them as
		// positions, so visible positions include the header.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 150));
		mListView.addHeaderView(header);

		View footer = new View(getContext());
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200));
		mListView.addFooterView(footer);

		// Whatever menuItems() returns becomes the adapter's data; getCount reads its length on
		// the first layout.
		mAdapter = new MenuAdapter( getActivity(), menuItems() );
		mListView.setAdapter(mAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll already runs on the UI thread, so runOnUiThread runs the update at once
				// rather than queueing it.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateItemPositions();
					}
				});
			}
		});

		ImageButton backButton = rootView.findViewById(R.id.back);
		String menuTitle = menuTitle();
		// With no title this is the root menu, so back is hidden; INVISIBLE keeps the button's
		// space in the layout.
		if( menuTitle == null )
			backButton.setVisibility( View.INVISIBLE );
		else
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.instance.pop();
				}
			});

		blueToothName = rootView.findViewById(R.id.dda_name);
		// The device name is only filled in when a device is connected and known; otherwise
		// connected() fills it in later.
		if( BluetoothClassicManager.getInstance().isConnected() &&
				BluetoothClassicManager.getInstance().currentDevice != null ) {
            blueToothName.setText(BluetoothClassicManager.getInstance().currentDevice.getName());
		}

		hdxLogoImage = (ImageView) rootView.findViewById(R.id.hdxLogo);
		rtxLogoImage = (ImageView) rootView.findViewById(R.id.rtxLogo);

		// Both logos start hidden.
		hdxLogoImage.setVisibility( View.INVISIBLE );
		rtxLogoImage.setVisibility( View.INVISIBLE );

		return rootView;
	}

	// shifts each visible row sideways along a sine curve over the screen height
	protected void updateItemPositions () {

		// getFirstVisiblePosition and getLastVisiblePosition return -1 before anything is laid
		// out, so there is nothing to move.
		int firstVisibleRow = mListView.getFirstVisiblePosition();
		int lastVisibleRow = mListView.getLastVisiblePosition();
		if (firstVisibleRow <= -1 || lastVisibleRow <= -1)
			return;

		for( int i = firstVisibleRow; i <= lastVisibleRow; i++ ) {
			// Child views are indexed from the first visible row, not from the adapter start.
			View view = mListView.getChildAt( i - firstVisibleRow );
			if( view == null )
				continue;
			// The blank header and footer have no container and are skipped here.
			View container = view.findViewById( R.id.container );
			if( container == null )
				continue;

			float y = view.getY() + (view.getHeight() / 2);
			float yy = (float) (y / screenHeight * Math.PI );
			double s = Math.sin( yy );
			// The row's centre height maps to a half sine wave. With width 1080 and height 1000,
			// centre 500 gives sin(π/2)=1 and x=0; centre 250 gives about 158; centre 0 or 1000
			// gives 540. So rows hug the left edge mid-screen and drift right toward the top and
			// bottom.
			float x = (float) ((screenWidth / 2.0f ) - s * ( screenWidth / 2.0f));
			container.setTranslationX((int) x + dp2px( 2 ) );
		}
	}

	/**
	 * Subclasses return their entries; the list adapter is built from this value.
	 */
	protected MenuItem[] menuItems() {
		return null;
	}

	/**
	 * Returning null marks the root menu: no title row and a hidden back button.
	 */
	protected String menuTitle() {
		return null;
	}

	/**
	 * A value of 0 or less hides the icon on the title row.
	 */
	protected int menuIconResourceId() {
		return 0;
	}

	@Override
	public void connected() {
		// Shows the device name once a connection is reported, covering the case onCreateView
		// leaves blank.
		blueToothName.setText(BluetoothClassicManager.getInstance().currentDevice.getName());
	}
}
