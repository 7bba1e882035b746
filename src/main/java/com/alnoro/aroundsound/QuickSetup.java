/*
 * Runs a first-run setup in one activity: a welcome screen, then a media-app screen that loads
 * profile 0, shows its current target media app and lets the user pick another from a dialog. The
 * picker lists apps with receivers for the media-button intent, minus hidden ones, one per package
 * and sorted by title. AppListAdapter draws rows from the shared mApps list, while LoadIconsTask
 * fetches icons off the UI thread and then refreshes the adapter. Every exit button broadcasts a
 * local SETUP action with result true and closes the activity.
 */
package com.alnoro.aroundsound;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickSetup extends Activity {
	
	ListView mAppsList;
	AppListAdapter mAdapter;
	/**
	 * Shared by the picker methods and AppListAdapter. setListItems overwrites it, so the adapter
	 * always reads the list of the most recently opened dialog.
	 */
	List<App> mApps;
	
	LocalBroadcastManager lbm;
	boolean isTesting = false;
	
	/**
	 * Profile 0, created when Continue is pressed. The picker's click handler writes the chosen
	 * app into it and saves it, so it must exist before populateMediaList is used.
	 */
	ASProfile p;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome);
		lbm = LocalBroadcastManager.getInstance(getApplicationContext());
		
		setWelcomeClickListeners();
	}
	
	
	
	/**
	 * Continue swaps the content view to the media-app screen inside this same activity rather
	 * than starting a new one.
	 */
	private void setWelcomeClickListeners() {
		Button bSkip = (Button) findViewById(R.id.butSkip);
		Button bContinue  = (Button) findViewById(R.id.butContinue);
		
		bContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setContentView(R.layout.setupmediaapp);
				// Listeners are attached after setContentView because findViewById only sees the
				// layout that is currently set.
				setMediaAppClickListeners();
				// The profile is loaded from storage before its target media app is read for the
				// label.
				p = new ASProfile(0);
				p.load(getApplicationContext());
				TextView t = (TextView)findViewById(R.id.txtMediaAppName);
				t.setText(getString(R.string.Current) + " " + p.getTargetMediaApp().getTitle());
			}
		});

		bSkip.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				// Skip reports result true exactly like finishing setup, so listeners get the same
				// broadcast either way.
				Intent returnIntent = new Intent(); 
				returnIntent.putExtra("result",true);
				returnIntent.setAction("com.AlnoRo.AroundSound.action.SETUP"); 
				lbm.sendBroadcast(returnIntent);
				finish();
			}
		});
	}
	
	/**
	 * Save and Skip send identical broadcasts. The chosen media app is already saved when it is
	 * picked in the dialog, not when Save is pressed.
	 */
	private void setMediaAppClickListeners() {
		Button bSkip = (Button) findViewById(R.id.butSkipMedia);
		Button bSave  = (Button) findViewById(R.id.butSaveMedia);
		Button bChoose  = (Button) findViewById(R.id.butChooseMedia);
		
		bSave.setOnClickListener (new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent returnIntent = new Intent(); 
				returnIntent.putExtra("result",true);
				returnIntent.setAction("com.AlnoRo.AroundSound.action.SETUP"); 
				lbm.sendBroadcast(returnIntent);
				finish();
			}
		});
		
		bSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent(); 
				returnIntent.putExtra("result",true);
				returnIntent.setAction("com.AlnoRo.AroundSound.action.SETUP"); 
				lbm.sendBroadcast(returnIntent);
				finish();
			}
		});
		
		bChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				populateMediaList();
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		finish();
		super.onDestroy();
	}
	
	/**
	 * Builds the same picker dialog as populateMediaList, but a row click only closes the dialog
	 * and leaves the profile unchanged.
	 */
	void launchRecieverSelectDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.PickAMediaPlayer));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.pickapp, null, false);
		
		dialog.setContentView(v);

        // Get a reference to the ListView holder
        mAppsList = (ListView) dialog.findViewById(R.id.appslist);
        
        mApps = loadMediaApps();
        mAdapter = new AppListAdapter(getApplicationContext());
        mAdapter.setListItems(mApps);
        mAppsList.setAdapter(mAdapter);
        // Load the icons asynchronously
        new LoadIconsTask().execute(mApps.toArray(new App[]{}));
        
        mAppsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App item = (App) parent.getItemAtPosition(position);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
                
                dialog.cancel();
            }
        });
        
        dialog.show();
	}
	

	/**
	 * Opens a cancelable dialog that lists media apps. Picking one updates the label, stores the
	 * app in profile p, persists it and closes the dialog.
	 */
	private void populateMediaList(){

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.PickAMediaPlayer));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.pickapp, null, false);
		
		dialog.setContentView(v);

        // Get a reference to the ListView holder
        ListView mAppsList = (ListView) dialog.findViewById(R.id.appslist);
        
        // This replaces the shared mApps. The adapter created next and the icon task both work on
        // this new list.
        mApps = loadMediaApps();

        mAdapter = new AppListAdapter(getApplicationContext());
        mAdapter.setListItems(mApps);
        mAppsList.setAdapter(mAdapter);

        // Load the icons asynchronously
        new LoadIconsTask().execute(mApps.toArray(new App[]{}));
        
        mAppsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App item = (App) parent.getItemAtPosition(position);

				// Looked up on the activity, not the dialog, so it changes the label on the
				// media-app screen behind the dialog.
				TextView t = (TextView) findViewById(R.id.txtMediaAppName);
				t.setText(getString(R.string.Current) + " " + item.getTitle());
				
				p.setTargetMediaApp(item);
				
				// Saving here makes the choice persistent immediately, before the user presses
				// Save or Skip.
				p.save(getApplicationContext());
                
                dialog.cancel();
            }
        });
        
        dialog.show();
	}


	/**
	 * Queries every broadcast receiver that handles ACTION_MEDIA_BUTTON and removes those listed
	 * in the hidden_apps preference. It keeps one entry per package and returns them sorted by
	 * title.
	 */
	private List<App> loadMediaApps() {
        final List<App> apps = new ArrayList<App>();
        final PackageManager packageManager = getPackageManager();
        
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> mediaReceivers = packageManager
                .queryBroadcastReceivers(mediaButtonIntent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String hiddenApps = prefs.getString("hidden_apps","");
        // hidden_apps is a comma-separated list of keys in the same form as componentName below.
        List<String> hiddenAppsList = Arrays.asList(hiddenApps.split(","));

        // Drop receivers the user has hidden
        for(int i=0;i < mediaReceivers.size();i++) {
        	ResolveInfo mediaReceiverResolveInfo = mediaReceivers.get(i);
        	// The key is the app's source path directly followed by the receiver class name, with
        	// no separator between them.
        	String componentName = mediaReceiverResolveInfo.activityInfo.applicationInfo.sourceDir
        			+ mediaReceiverResolveInfo.activityInfo.name;
        	if(hiddenAppsList.contains(componentName)) {
        		// After a removal, stepping i back rechecks the element that moved into slot i.
        		// For example, removing index 2 moves the old index 3 to 2, which would otherwise
        		// be skipped.
        		mediaReceivers.remove(i);
        		i--;
        	}
        }
 
        for(int i=0;i < mediaReceivers.size();i++) {
            ResolveInfo p = mediaReceivers.get(i);   

            App app = new App();
            app.setTitle(p.activityInfo.applicationInfo.loadLabel(packageManager).toString());
            app.setPackageName(p.activityInfo.packageName);
            app.setReceiverName(p.activityInfo.name); 
            
            Log.d("receiver",p.activityInfo.name);
            
            // Keep only one entry per package
            boolean containsPackage = false;
            // The package match ignores case. Receivers are visited in query order, so the first
            // receiver of a package wins and later ones from it are dropped.
            for(int j=0;j<apps.size();j++){
            	if(apps.get(j).getPackageName().equalsIgnoreCase(app.getPackageName()))
            		containsPackage = true;
            }
            
            // An app whose title is "Factory Test", in any letter case, is also left out.
            if(containsPackage == false && !app.getTitle().equalsIgnoreCase("Factory Test")){
            	
            	apps.add(app);
            }
        }
 
        // The comparison ignores case, so "beta" sorts before "Zed" even though uppercase letters
        // come before lowercase in plain ordering.
        Collections.sort(apps, new Comparator<App>() {
            public int compare(App lhs, App rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
 
        return apps;
    }
	
    /**
     * Reads the outer mApps directly, so every count, item and row reflects whichever list was
     * last assigned.
     */
    private class AppListAdapter extends BaseAdapter {
 
        private LayoutInflater mInflater;
        private Drawable mStdImg;
        private Map<String, Drawable> mIcons;
 
        public AppListAdapter(Context context) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // This fallback image is shown until icons load and for any app whose icon could not
            // be found.
            mStdImg = context.getResources().getDrawable(R.drawable.icon);
        }
 
        /**
         * The number of items in the list is determined by the number of apps
         * in our list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mApps.size();
        }
 
        /**
         * Since the data comes from a list, just returning the index is
         * sufficient to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return mApps.get(position);
        }
 
        /**
         * Use the list index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }
 
        /**
         * Caches a row's two child views. It is stored as the row's tag so recycled rows skip
         * findViewById.
         */
        public class AppViewHolder {
            private TextView mTitle;
            private ImageView mIcon;
 
            public void setTitle(String title) {
                mTitle.setText(title);
            }
 
            public void setIcon(Drawable img) {
                if(img != null) {
                    mIcon.setImageDrawable(img);
                }
            }
        }
 
        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            AppViewHolder holder;
 
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // Passing a null parent means the row's layout parameters come from ListView
                // defaults rather than the list.
                convertView = mInflater.inflate(R.layout.row, null);
 
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new AppViewHolder();
                holder.mTitle = (TextView) convertView.findViewById(R.id.apptitle);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.appicon);
 
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (AppViewHolder) convertView.getTag();
            }
 
            // Bind the data efficiently with the holder.
            App app = mApps.get(position);
            holder.setTitle(app.getTitle());
            // Icons are keyed by package name. A missing map, which is the case before
            // LoadIconsTask finishes, or a null entry falls back to the standard image.
            if(mIcons != null && mIcons.get(app.getPackageName()) != null) {
                holder.setIcon(mIcons.get(app.getPackageName()));
            } else {
                holder.setIcon(mStdImg);
            }
 
            return convertView;
        }
 
        /**
         * This assigns the outer mApps field rather than a copy inside the adapter.
         */
        public void setListItems(List<App> list) {
            mApps = list;
        }
 
        /**
         * @param icons the icons to set
         */
        public void setIcons(Map<String, Drawable> icons) {
            this.mIcons = icons;
        }

		public Map<String, Drawable> getIcons() {
			return mIcons;
		}
    }
    
    /**
     * Looks up each app's launcher icon in the background, then refreshes the list on the UI
     * thread.
     */
    private class LoadIconsTask extends AsyncTask<App, Void, Void> {
		@Override
        protected Void doInBackground(App... apps) {
            final Map<String, Drawable> icons = new HashMap<String, Drawable>();
            final PackageManager manager = getApplicationContext().getPackageManager();
            for(final App app : apps) {
                final String pkgName = app.getPackageName();
                Drawable ico = null;
                try {
                    // Packages without a launchable activity return a null intent and keep a null
                    // icon.
                    final Intent i = manager.getLaunchIntentForPackage(pkgName);
                    if(i != null) {
                        ico = manager.getActivityIcon(i);
                    }
                } catch(NameNotFoundException e) {
                    Log.e("ERROR","Unable to find icon for package '"
                            + pkgName + "': " + e.getMessage());
                }
                // Null icons are stored too, and getView treats them the same as missing ones.
                icons.put(app.getPackageName(), ico);
            }
            // The whole map is handed over at once. Rows only show the new icons after
            // onPostExecute calls notifyDataSetChanged.
            mAdapter.setIcons(icons);
            return null;
        }
 
        /**
         * Runs on the UI thread after doInBackground returns, which is why the refresh is
         * triggered here.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Notify the adapter that the data has changed to force a display refresh
            mAdapter.notifyDataSetChanged();
        }
    }

}
