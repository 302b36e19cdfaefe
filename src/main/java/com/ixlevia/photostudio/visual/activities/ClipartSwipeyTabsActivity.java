/*
 * Shows clipart packs as swipeable pages under a tab strip that is kept in step with the pager,
 * and lets the user pick a sticker or go download more packs. setupPager either builds the adapter
 * or refilters it. It then picks the starting tab from a requested pack id, a just-downloaded pack
 * id or the stored last tab index, and gives the adapter to both the pager and the tabs.
 * lastStickerId is shared state: clicks set it, and finish() turns a non-negative value into the
 * activity result while also saving the current tab index.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.context.StudioLib;
import com.ixlevia.photostudio.data.Pack;
import events.PackDownloadEvent;
import com.ixlevia.photostudio.visual.viewmodel.DownloadState;
import com.ixlevia.posters.ui.activity.ActivityUtils;
import com.ixlevia.photostudio.billing.base.PurchaseManager;
import com.ixlevia.photostudio.utils.ResourceCache;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.CustomViewPager;
import com.ixlevia.photostudio.visual.components.SwipeyTabsAdapter;
import com.ixlevia.photostudio.visual.fragments.ClipartFragment;
import com.ixlevia.posters.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClipartSwipeyTabsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ClipartSwipeyTabs swipeyTabs;
	private CustomViewPager viewPager;
	private ClipartPagerAdapter pagerAdapter;
	/**
	 * -1 means no sticker to return; finish() sets RESULT_OK with "id" only when this is zero or
	 * more.
	 */
	private int lastStickerId = -1;
	/**
	 * Pack id reported by the add-ons screen; used for tab selection when the intent has no
	 * "packId" extra.
	 */
	private int downloadedPackId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliparts_swipey_main);

		// Seeded from remote config, so a non-negative stored value is returned by finish() even
		// if nothing is clicked.
		lastStickerId = StudioLib.getRemoteConfig().getInt("LAST_STICKER_ID");
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		swipeyTabs = (ClipartSwipeyTabs) findViewById(R.id.swipeytabs);
		
		ActivityUtils.configure(this);
		// Must run after viewPager and swipeyTabs are looked up, since setupPager uses both.
		setupPager();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 1111 is the request code used when opening the add-ons screen; the pager is rebuilt even
    	// without data so newly installed packs show up.
    	if(requestCode == 1111) {
    		if(data != null) {
    			downloadedPackId = data.getIntExtra("LAST_DOWNLOADED_PACK_ID", -1);
    		}
    		
    		setupPager();
    	}
    }

    @Override
    public void onBackPressed() {
    	// Cleared so the finish() triggered by back returns no sticker id.
    	lastStickerId = -1;
		super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ResourceCache.getInstance().clear();
        super.onDestroy();
    }

    @Override
	public void onClick(View v) {
    	// Any view other than the download button is treated as a sticker item, and its view id is
    	// the sticker id.
    	if (v.getId() == R.id.download_button) {
    		lastStickerId = -1;
			Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
			// The add-ons screen is opened for pack type 100, and its result arrives in
			// onActivityResult under 1111.
			intent.putExtra("packtype", 100);
			startActivityForResult(intent, 1111);
		} else {
			lastStickerId = v.getId();
			// Under either command extra the id is only handed back through finish(); otherwise
			// the editor is opened.
			if (!isSelectCommand() && !isDownloadCommand()) {
				Intent intent = new Intent(this, EditorStickersActivity.class);
				// Forwarding the result means the editor's result reaches whoever started this
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				Bundle extras = new Bundle();
				Bundle inExtras = getIntent().getExtras();
				if (inExtras != null) {
					// Incoming extras are copied so the editor sees the same launch context; the
					// "id" put next overrides any incoming one.
					extras.putAll(inExtras);
				}
				extras.putInt("id", lastStickerId);
				intent.putExtras(extras);
				startActivity(intent);
				// Reset so finish() does not also set its own result, which the forwarded editor
				// result replaces.
				lastStickerId = -1;
			}
			finish();
		}
	}

    public boolean isSelectCommand() {
    	Intent intent = getIntent();
    	// True only when the launching intent has a "command" extra equal to 42.
    	return  intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") && intent.getExtras().getInt("command") == 42;
	}

	@Override
	public void finish() {
		if(lastStickerId >= 0) {
			Intent intent = new Intent();
			intent.putExtra("id", Integer.valueOf(lastStickerId));
			setResult(RESULT_OK, intent);
		}
		// Saved as a string and read back with getInt in setupPager as the fallback tab.
		StudioLib.getRemoteConfig().putString("CLIPART_LAST_TAB_ID", String.valueOf(viewPager.getCurrentItem()));

		super.finish();
	}
	private boolean isDownloadCommand() {
        Intent i = getIntent();
        return  i != null && i.getExtras() != null && i.getExtras().containsKey("command") && i.getExtras().getInt("command") == 41;
    }

    private int getRequestedPackId() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("packId")) {
        	return intent.getExtras().getInt("packId");
        }
        // No "packId" extra: falls back to the downloaded pack id, which is -1 when nothing was
        // downloaded.
        return downloadedPackId;
    }
	
	@Override
	public void onStart() {
		super.onStart();
        // Registered only between onStart and onStop, so download events rebuild the pager only
        // while the screen is visible.
        EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEventFinished(PackDownloadEvent event) {
        if (DownloadState.FINISHED.equals(event.getAction())) {
            try {
                // A failed rebuild is logged and ignored instead of ending the event delivery with
                // an exception.
                setupPager();
            } catch (Exception ex) {
                Log.e("ClipartSwipeyTabs", "Rebuilding the pager after a download failed", ex);
            }
        }
    }

    private void setupPager() {
        // The adapter's constructor already filters, so only later calls need filterPacks to
        // reload the same instance.
        if (pagerAdapter == null) {
            pagerAdapter = new ClipartPagerAdapter(this, getSupportFragmentManager());
        } else {
            pagerAdapter.filterPacks();
        }
        int selectedIndex;
        int requestedPackId = getRequestedPackId();
        // Example: packId extra 7 sitting at position 3 gives index 3; an id not in the list gives
        // -1.
        if (requestedPackId != -1) {
            selectedIndex = pagerAdapter.indexOfPack(requestedPackId);
        } else {
            selectedIndex = pagerAdapter.indexOfPack(downloadedPackId);
        }

        int lastTabId = StudioLib.getRemoteConfig().getInt("CLIPART_LAST_TAB_ID");
        // A missing pack falls back to the stored last tab index.
        if (selectedIndex == -1) {
            selectedIndex = lastTabId;
        }
        // Example: stored tab 5 with only 4 packs left after filtering gives 0.
        if (selectedIndex < 0 || selectedIndex >= pagerAdapter.getCount()) {
            selectedIndex = 0;
        }

        final int finalSelectedIndex = selectedIndex;
        // The tab strip gets its adapter only after the next layout pass; the listener removes
        // itself, so each setupPager call adds one run.
        swipeyTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                swipeyTabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                swipeyTabs.setAdapter(pagerAdapter);
                swipeyTabs.onPageSelected(finalSelectedIndex);
            }
        });
        swipeyTabs.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(selectedIndex);
        // Also selected right away, before the layout listener runs.
        swipeyTabs.onPageSelected(selectedIndex);
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		swipeyTabs.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		swipeyTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);

	}

	@Override
	public void onPageSelected(int position) {
		swipeyTabs.onPageSelected(position);
	}
	
	/**
	 * Pages are an optional favorites placeholder (-100, only when not purchased), a default
	 * placeholder (-99), then type 4 packs, filtered; each page is a ClipartFragment for the pack
	 * id.
	 */
	private class ClipartPagerAdapter extends FragmentStatePagerAdapter implements SwipeyTabsAdapter {
		private final Context context;
		private ArrayList<Pack> packs;
		
		ClipartPagerAdapter(Context aContext, FragmentManager aFragmentManager) {
			super(aFragmentManager);
			context = aContext;
			packs = new ArrayList<Pack>();

            filterPacks();
		}

        private boolean loadPacks() {
            packs.clear();
            boolean purchased = PurchaseManager.getInstance().isPurchased();
            if (!purchased) {
                // Placeholder packs carry only an id; their tab titles come from string resources
                // in getTabView.
                packs.add(StudioLib.getPacksStore().createPack(-100, "", ""));
            }
            packs.add(StudioLib.getPacksStore().createPack(-99, "", ""));
            packs.addAll(StudioLib.getPacksStore().getPacksByType(4));
            return purchased;
        }

        @Override
		public Fragment getItem(int position) {
			return ClipartFragment.newInstance(packs.get(position).getId(), false);
		}

		@Override
		public int getCount() {
            return packs.size();
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				// Exceptions from the base removal are swallowed so tearing down a page cannot
				// crash the pager.
				super.destroyItem(container, position, object);
			} catch (Exception e) { /* do nothing*/ }
		}
		
		@Override
		public Parcelable saveState() {
			// Returning null means no fragment states are saved with the pager.
			return null;
		}

        @Override
        public TextView getTabView(final int position, ClipartSwipeyTabs swipeyTabs) {
			TextView result = (TextView) LayoutInflater.from(context).inflate(
					R.layout.cliparts_swipey_tab_indicator, swipeyTabs, false);
            int packId = packs.get(position).getId();
            // The placeholder ids get fixed titles; real packs use the name from the pack store.
            if (packId == -100) {
                result.setText(R.string.favorites);
            } else if (packId == -99) {
                result.setText(R.string.default_tab_text);
            } else {
                result.setText(StudioLib.getPacksStore().getPackName(packId));
            }
			result.setTextSize(20);
			result.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping a tab moves the pager; the tab strip then follows through
					// onPageSelected.
					viewPager.setCurrentItem(position);
				}
			});
			return result;
		} 
		
		void filterPacks() {
            boolean purchased = loadPacks();

            // Keep installed, unlocked packs and the favorites (-100) and default (-99) tabs;
            // the favorites tab is dropped when purchased
            for (Iterator<Pack> it = packs.iterator(); it.hasNext(); ) {
                Pack pack = it.next();
                if (pack == null
                        || ((!pack.isInstalled() || pack.isLocked()) && pack.getId() != -100 && pack.getId() != -99)
                        || (pack.getId() == -100 && purchased)) {
                    it.remove();
                }
            }

			// Tells the pager that the list size may have changed after reloading and removing
			// packs.
			notifyDataSetChanged();
		}

		/**
		 * Linear scan returning the first position whose pack id matches, or -1 when none does.
		 */
		int indexOfPack(int packId) {
			int index = 0;
            for (Pack pack: packs) {
                if (pack.getId() == packId) {
					return index;
				}
				index++;
			}
			return -1;
		}
	}

}
