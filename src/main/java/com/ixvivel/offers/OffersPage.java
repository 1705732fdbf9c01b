/*
 * Builds and drives a three-tab offer wall. init inflates one list page per tab inside a ViewPager
 * and wires the tab clicks, scroll listeners and back button, then fills the lists from a cached
 * JSON file before it starts a fetch task. loadFromCache is where data enters: it parses the
 * cache, adds installed ad apps and filtered offers to the three adapters, and mirrors the offers
 * into the shared static lists. The scroll listeners write isScrolling, PageChangeListener sets
 * the tab selection and the points listeners write pointsText, so all of them rely on init having
 * run first.
 */
package com.ixvivel.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvivel.AdOfferParser;
import com.ixvivel.AppInfo;
import com.ixvivel.BaseInfo;
import com.ixvivel.Logger;
import com.ixvivel.PointHelper;
import com.ixvivel.TheConnect;
import com.ixvivel.Tools;
import com.ixvivel.utils.DownloadManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class OffersPage extends OfferPage implements View.OnClickListener{
    /**
     * These are static, so every OffersPage shares them. Each successful cache load empties and
     * refills them: this list gets every offer that passed the filters, and the next two get the
     * offersType 1 and 2 subsets.
     */
    public static ArrayList allOffers = new ArrayList();
    public static ArrayList typeOneOffers = new ArrayList();
    public static ArrayList typeTwoOffers = new ArrayList();
    /**
     * Guards loadFromCache so that two loads cannot interleave their clearing and refilling of the
     * adapters and the static lists.
     */
    private Object lock = new Object();
    ProgressBar loadingBar;
    ListView firstList;
    ListView secondList;
    ListView thirdList;
    OfferListAdapter firstAdapter;
    OfferListAdapter secondAdapter;
    OfferListAdapter thirdAdapter;
    /**
     * The three list scroll listeners write this flag: true while a list is touch-scrolled or
     * flung, false once a list is idle.
     */
    boolean isScrolling = false;
    /**
     * True only after loadFromCache has filled the adapters from a non-empty cache; every other
     * outcome of that method resets it to false.
     */
    boolean hasLoaded = false;
    private OffersFetchTask loadTask;
    private LayoutInflater inflater;
    private List pageViews;
    private OfferPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private View firstPage = null;
    private View secondPage = null;
    private View thirdPage = null;
    private Button backButton;
    TextView pointsText;
    TextView tabFirst;
    TextView tabSecond;
    TextView tabThird;
    /**
     * Holds the last non-empty offer list parsed from the cache file.
     */
    private List cachedOffers;
    /**
     * Orders adapter entries by message code and defers to the page's comparator when both codes
     * are 1.
     */
    protected Comparator offerComparator = new OfferMessageComparator(this);

    public OffersPage(Activity activity) {
        super(activity);
    }

    @Override
    public final void init() {
        // Every findViewByTag and findChildView lookup below depends on this layout being set
        // first.
        setContentLayout(getResId("rent_wall_offer_layout", "layout"));
        backButton = (Button) findViewByTag("btnBack");
        pointsText = (TextView) findViewByTag("txtPoints");
        tabFirst = (TextView) findChildView(getResId("btn_title_f", "id"));
        tabSecond = (TextView) findChildView(getResId("btn_title_s", "id"));
        tabThird = (TextView) findViewByTag("btn_title_t");
        tabFirst.setOnClickListener(this);
        tabSecond.setOnClickListener(this);
        tabThird.setOnClickListener(this);
        tabFirst.setSelected(true);
        pageViews = new ArrayList();
        inflater = activity.getLayoutInflater();
        // One content layout is inflated three times, so each page gets its own view tree with its
        // own list tagged appList.
        int i = getResId("rent_wall_offer_content_layout", "layout");
        firstPage = inflater.inflate(i, null);
        secondPage = inflater.inflate(i, null);
        thirdPage = inflater.inflate(i, null);
        pageViews.add(firstPage);
        pageViews.add(secondPage);
        pageViews.add(thirdPage);
        pagerAdapter = new OfferPagerAdapter(pageViews);
        viewPager = (ViewPager) findViewByTag("viewpagerLayout");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        loadingBar = (ProgressBar) findViewByTag("loadingBar");

        firstList = (ListView) firstPage.findViewWithTag("appList");
        // Each adapter is given its tab index, 0, 1 or 2. loadFromCache, not this code, decides
        // which items end up in each adapter.
        firstAdapter = new OfferListAdapter(this, activity, 0);
        firstList.setAdapter(firstAdapter);

        secondList = (ListView) secondPage.findViewWithTag("appList");
        secondAdapter = new OfferListAdapter(this, activity, 1);
        secondList.setAdapter(secondAdapter);

        thirdList = (ListView) thirdPage.findViewWithTag("appList");
        thirdAdapter = new OfferListAdapter(this, activity, 2);
        thirdList.setAdapter(thirdAdapter);
        backButton.setOnClickListener(new BackClickListener(this));
        firstList.setOnScrollListener(new FirstListScrollListener(this));
        secondList.setOnScrollListener(new SecondListScrollListener(this));
        thirdList.setOnScrollListener(new ThirdListScrollListener(this));
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        // This must run after every adapter and loadingBar exist, because loadFromCache clears and
        // fills the adapters and may show the bar. The cached offers go in before the fetch task
        // starts.
        loadFromCache();
        startLoadTask();
    }

    /**
     * Redraws all three lists; the null checks let this run before init has created the adapters.
     */
    @Override
    public final void bindViews() {
        if (firstAdapter != null) {
            firstAdapter.notifyDataSetChanged();
        }
        if (thirdAdapter != null) {
            thirdAdapter.notifyDataSetChanged();
        }
        if (secondAdapter != null) {
            secondAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-reads the points and rebuilds the lists from the cache, which re-checks each active ad
     * app against the package manager.
     */
    @Override
    public final void refreshInstalledApps() {
        refreshPoints();
        loadFromCache();
    }

    /**
     * A task already marked cancelled stays referenced; only a live task is cancelled, with
     * interruption, and then dropped.
     */
    @Override
    public final void cancelPending() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    final void refreshPoints() {
        PointHelper.getInstanse(activity)
                .getPoints(new PointsRefreshListener(this));
    }

    /**
     * Cancels any previous task first, so this page has at most one fetch running, then starts a
     * new one with no arguments.
     */
    final void startLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new OffersFetchTask(this);
        loadTask.execute(new Void[0]);
    }

    // Lets the user retry loading the offer list or leave the page.
    static void showLoadFailedDialog(OffersPage page) {
        AlertDialog.Builder builder = new AlertDialog.Builder(page.activity);
        builder.setTitle("提示");
        builder.setMessage("获取列表数据失败，请重试!");
        builder.setPositiveButton("重试", new OffersRetryClickListener(page));
        builder.setNegativeButton("取消", new CancelClickListener(page));
        builder.show();
    }

    /**
     * On success it returns early with hasLoaded true. An empty file, a parse that yields no
     * offers, or a read error falls through to set hasLoaded false and show the loading bar,
     * outside the lock.
     */
    public final void loadFromCache() {
        synchronized (this.lock) {
            try {
                // Reads the whole cache file into one string; a missing file goes to the
                // FileNotFoundException branch below.
                FileInputStream e = new FileInputStream(
                        this.activity.getFileStreamPath("wall_offers.json"));
                String local = Tools.toString(e);
                e.close();
                if (!TextUtils.isEmpty(local)) {
                    AdOfferParser parser = new AdOfferParser();
                    parser.parse(this.activity, local);
                    if (parser.offers != null && parser.offers.size() > 0) {
                        this.cachedOffers = parser.offers;
                        // The points are fetched asynchronously; PointsLoadListener updates the
                        // text later and ignores a failed lookup.
                        PointHelper.getInstanse(activity).getPoints(
                                new PointsLoadListener(this));
                        // Turns off per-change notification while the adapters are cleared and
                        // refilled, so each list is redrawn once by the explicit
                        // notifyDataSetChanged calls after sorting.
                        this.firstAdapter.setNotifyOnChange(false);
                        this.firstAdapter.clear();
                        this.secondAdapter.setNotifyOnChange(false);
                        this.secondAdapter.clear();
                        this.thirdAdapter.setNotifyOnChange(false);
                        this.thirdAdapter.clear();
                        if(allOffers.size()>0)
                            allOffers.clear();
                        if(typeOneOffers.size()>0)
                            typeOneOffers.clear();
                        if(typeTwoOffers.size()>0)
                            typeTwoOffers.clear();

                        // Active ad apps are added before the offers. An app is added only if
                        // loadFromPackageManager returns true for it; it goes to the first adapter
                        // and, for apkType 1 or 2, also to the second or third.
                        List appItems = TheConnect.getInstance(this.activity)
                                .getAdManager(this.activity)
                                .getActiveSigns();
                        Iterator itera = appItems.iterator();
                        while (itera.hasNext()) {
                            AppInfo item = (AppInfo) itera.next();
                            if (item.loadFromPackageManager(this.activity)) {
                                this.firstAdapter.addAdItem(item);
                                if (item.apkType == 1) {
                                    this.secondAdapter.addAdItem(item);
                                } else if (item.apkType == 2) {
                                    this.thirdAdapter.addAdItem(item);
                                }
                            }
                        }

                        int count = this.cachedOffers.size();
                        for (int i = 0; i < count; ++i) {
                            BaseInfo bi = (BaseInfo) this.cachedOffers.get(i);
                            // An offer needs a positive point value and approval from
                            // shouldShowAd. For example, an offer worth 0 points is skipped, while
                            // one worth 5 points with offersType 3 goes only into the first
                            // adapter and allOffers.
                            if (bi != null && bi.point.intValue() > 0&&shouldShowAd(bi)) {
                                this.firstAdapter.addAppItem(bi);
                                allOffers.add(bi);
                                if (bi.offersType == 1) {
                                    this.secondAdapter.addAppItem(bi);
                                    typeOneOffers.add(bi);
                                } else if (bi.offersType == 2) {
                                    this.thirdAdapter.addAppItem(bi);
                                    typeTwoOffers.add(bi);
                                }
                            }
                        }

                        // Sorting runs after all items are in, so ad apps and offers are ordered
                        // together by offerComparator.
                        this.firstAdapter.sort(offerComparator);
                        this.firstAdapter.notifyDataSetChanged();
                        this.secondAdapter.sort(offerComparator);
                        this.secondAdapter.notifyDataSetChanged();
                        this.thirdAdapter.sort(offerComparator);
                        this.thirdAdapter.notifyDataSetChanged();
                        this.hasLoaded = true;
                        return;
                    }
                }
            } catch (FileNotFoundException notFound) {
                notFound.printStackTrace();
                Logger.w("loadAdsFromCacheFile:" + notFound.getMessage());
            } catch (IOException ioError) {
                ioError.printStackTrace();
            }
        }
        this.hasLoaded = false;
        this.loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onClick(View v) {
        // Tabs are matched by view tag, so the layout must tag all three tab views with these
        // exact strings, including tabFirst and tabSecond, which init finds by id.
        String key = (String)v.getTag();
        if ("btn_title_f".equals(key)) {
            viewPager.setCurrentItem(0);
        } else if ("btn_title_s".equals(key)) {
            viewPager.setCurrentItem(1);
        } else if ("btn_title_t".equals(key)) {
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * For each key in the download manager's task map, refreshes the matching row in the first
     * list only. A key whose row is not attached to that list is skipped, because findViewWithTag
     * returns null for it.
     */
    @Override
    public final void onRefresh() {
        Iterator iterator = DownloadManager
                .getInstanse(activity).getTaskMap().keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            View view = firstList.findViewWithTag(key);
            if (view != null) {
                // Assumes that any view tagged with a download key is an OfferItemView.
                OfferItemView offerView = (OfferItemView) view;
                offerView.refresh();
            }
        }
    }
}
