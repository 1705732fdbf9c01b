/*
 * Three-tab offer wall: all offers, offersType 1 and offersType 2, each a ListView on its own
 * ViewPager page with a RecommendListAdapter. init builds the views and listeners, fills the lists
 * from the cache file, and then starts a RecommendFetchTask to fetch fresh data. loadFromCache
 * parses the cache, filters each offer with shouldShowAd, splits the offers across the three
 * adapters and the matching lists, and sorts each with comparator. The tab scroll listeners write
 * the scrolling flag, and tab clicks together with TabPageChangeListener keep the highlighted tab
 * in step with the pager page.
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
import com.ixvivel.BaseInfo;
import com.ixvivel.Logger;
import com.ixvivel.TheConnect;
import com.ixvivel.Tools;
import com.ixvivel.utils.DownloadManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Offers墙
 */
public class OffersWallPage extends OfferPage implements View.OnClickListener {
	ProgressBar loadingBar;
	private Button backButton;
	private TextView pointsView;
	private TextView titleView;
	RecommendListAdapter allAdapter;
	RecommendListAdapter trialAdapter;
	RecommendListAdapter gameAdapter;
	ListView allList;
	ListView trialList;
	ListView gameList;
	private ViewPager pager;
	private OfferPagerAdapter adapter;
	private LayoutInflater inflater;
	private View firstPage = null;
	private View secondPage = null;
	private View thirdPage = null;
	private List pages;
	TextView tabGame;
	TextView tabAll;
	TextView tabTrial;
	private ArrayList allOffers = new ArrayList();
	private ArrayList trialOffers = new ArrayList();
	private ArrayList gameOffers = new ArrayList();
	/**
	 * Written by the three tab scroll listeners: true while any list is touched or flung.
	 */
	boolean scrolling = false;
	/**
	 * True after loadFromCache has filled the adapters, false when the cache was missing, empty or
	 * had no offers.
	 */
	boolean loadedFromCache = false;
	private List cachedOffers;
	/**
	 * loadFromCache runs its read and rebuild under this lock, so two reloads cannot interleave.
	 */
	private Object cacheLock = new Object();
	private RecommendFetchTask loadTask; //异步任务

	public OffersWallPage(Activity activity) {
		super(activity);
	}

	final void startLoad() {
		// Any earlier fetch is cancelled first, and a new task is made each time because an
		// AsyncTask can be executed only once.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		//创建异步任务
		loadTask = new RecommendFetchTask(this);
		//异步请求下载offer数据
		loadTask.execute(new Void[0]);
	}

	/**
	 * 获取列表失败时提示重试
	 */
	void loadFailure() {
		// Retry calls startLoad again, and Cancel finishes the host activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle("提示");
		builder.setMessage("获取列表数据失败，请重试!");
		builder.setPositiveButton("重试", new RetryClickListener(this));
		builder.setNegativeButton("取消", new CancelClickListener(this));
		builder.show();
	}

	/**
	 * offer墙处理入口
	 */
	@Override
	public final void init() {
		int layoutId = getResId("rent_wall_offer_layout", "layout");
		//设置view的布局
		this.setContentLayout(layoutId);
		// The first two tabs are found by resource id and the third by tag, but onClick tells all
		// three apart by tag, so each tab view must carry its btn_title tag.
		this.tabAll = ((TextView) this.findChildView(this.getResId("btn_title_f", "id")));
		this.tabTrial = ((TextView) this.findChildView(this.getResId("btn_title_s", "id")));
		this.tabGame = ((TextView) this.findViewByTag("btn_title_t"));
		//点击事件
		this.tabAll.setOnClickListener(this);
		this.tabTrial.setOnClickListener(this);
		this.tabGame.setOnClickListener(this);
		//默认选中第一个分类
		this.tabAll.setSelected(true);
		this.pages = new ArrayList();
		//加载三个不同的listview布局，且作为listview显示的父类
		this.inflater = this.activity.getLayoutInflater();
		int layoutId2 = this.getResId("rent_wall_offer_content_layout", "layout");
		// The same content layout is inflated three times, so each tab gets its own appList
		// ListView.
		this.firstPage = this.inflater.inflate(layoutId2, null);
		this.secondPage = this.inflater.inflate(layoutId2, null);
		this.thirdPage = this.inflater.inflate(layoutId2, null);
		this.pages.add(this.firstPage);
		this.pages.add(this.secondPage);
		this.pages.add(this.thirdPage);
		//适配器
		this.adapter = new OfferPagerAdapter(this.pages);
		//将三个分类放置于父类布局中
		this.pager = ((ViewPager) this.findViewByTag("viewpagerLayout"));
		this.pager.setAdapter(this.adapter);
		//默认显示第一页
		this.pager.setCurrentItem(0);
		//异步加载显示加载图标
		this.loadingBar = ((ProgressBar) this.findViewByTag("loadingBar"));
		this.allList = ((ListView) this.firstPage.findViewWithTag("appList"));
		// The type passed to each adapter (0, 1, 2) matches its pager index and is handed to every
		// row it binds.
		this.allAdapter = new RecommendListAdapter(this, this.activity, 0);
		this.allList.setAdapter(this.allAdapter);
		this.trialList = ((ListView) this.secondPage.findViewWithTag("appList"));
		this.trialAdapter = new RecommendListAdapter(this, this.activity, 1);
		this.trialList.setAdapter(this.trialAdapter);
		this.gameList = ((ListView) this.thirdPage.findViewWithTag("appList"));
		this.gameAdapter = new RecommendListAdapter(this, this.activity, 2);
		this.gameList.setAdapter(this.gameAdapter);
		//添加滚动监听事件
		this.allList.setOnScrollListener(new FirstTabScrollListener(this));
		this.trialList.setOnScrollListener(new SecondTabScrollListener(this));
		this.gameList.setOnScrollListener(new ThirdTabScrollListener(this));
		//添加页面切换监听
		this.pager.setOnPageChangeListener(new TabPageChangeListener(this));
		//标题布局信息
		this.backButton = ((Button) this.findViewByTag("btnBack"));
		this.titleView = ((TextView) this.findViewByTag("txtHeadTitle"));
		this.titleView.setText("免费热门软件推荐");
		//积分显示
		this.pointsView = ((TextView) this.findViewByTag("txtPoints"));
		this.pointsView.setVisibility(View.GONE);
		// This page shows no points, so the points text and the gold icon are both hidden.
		this.findViewByTag("ivGold").setVisibility(View.INVISIBLE);
		//设置返回事件监听
		this.backButton.setOnClickListener(new BackClickListener(this));
		//从缓存中读取数据，如果数据为空，则标记为未读取成功
		this.loadFromCache();
		//启动异步任务开始从服务器读取offers广告
		this.startLoad();
	}

	/**
	 * 刷新Adapter数据
	 */
	@Override
	public final void bindViews() {
		// The null checks let this run before init has created the adapters.
		if (this.allAdapter != null) {
			this.allAdapter.notifyDataSetChanged();
		}
		if (this.gameAdapter != null) {
			this.gameAdapter.notifyDataSetChanged();
		}
		if (this.trialAdapter != null) {
			this.trialAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 重新从缓存加载列表
	 */
	@Override
	public final void refreshInstalledApps() {
		// Rebuilding from the cache runs shouldShowAd again on every cached offer.
		this.loadFromCache();
	}

	/**
	 * 关闭异步任务
	 */
	@Override
	public final void cancelPending() {
		// After cancelling, the field is cleared so the task is not cancelled twice; a task that
		// is already cancelled stays referenced.
		if ((this.loadTask != null) && (!this.loadTask.isCancelled())) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
	}

	/**
	 * 从缓存文件加载广告列表
	 */
	public final void loadFromCache() {
		// A missing file, empty text or a parse with no offers all fall through to the end of the
		// method, which marks the cache as not loaded and shows the spinner.
		synchronized (this.cacheLock) {
			try {
				//读取缓存的推荐广告数据
				FileInputStream is = new FileInputStream(this.activity.getFileStreamPath("apprecommend.json"));
				String cacheString = Tools.toString(is);
				if (!TextUtils.isEmpty(cacheString)) {
					AdOfferParser parser = new AdOfferParser();
					//解析缓存数据
					parser.parse(this.activity, cacheString);
					if ((parser.offers != null) && (parser.offers.size() > 0)) {
						Logger.d(OffersWallPage.class, "loadAdsFromCacheFile:" + parser.offers.size());
						// Change notification is switched off on all three adapters before they
						// are cleared, so the clears, adds and sorts redraw nothing until the
						// explicit notifyDataSetChanged calls, which also turn notification back
						// on.
						this.cachedOffers = parser.offers;
						//设置不通知
						this.allAdapter.setNotifyOnChange(false);
						//清除所有的广告数据
						this.allAdapter.clear();
						//设置不通知
						this.trialAdapter.setNotifyOnChange(false);
						//清除所有的广告数据
						this.trialAdapter.clear();
						//设置不通知
						this.gameAdapter.setNotifyOnChange(false);
						//清除所有的广告数据
						this.gameAdapter.clear();
						//本地记录所有应用
						if (this.allOffers.size() > 0) {
							this.allOffers.clear();
						}
						//本地记录类型1的应用
						if (this.trialOffers.size() > 0) {
							this.trialOffers.clear();
						}
						//本地记录类型2的应用
						if (this.gameOffers.size() > 0) {
							this.gameOffers.clear();
						}
						// Every offer that passes goes under all; type 1 also goes to the second
						// tab and type 2 to the third, and any other type appears only under all.
						// For example, types [1, 3, 2] give three entries under all and one in
						// each of the other tabs.
						int i = 0;
						//过滤不需要显示的广告，并按类型加入对应列表
						for (int n = this.cachedOffers.size(); i < n; i++) {
							BaseInfo ai = (BaseInfo) this.cachedOffers.get(i);
							if ((ai != null) && (shouldShowAd(ai))) {
								this.allAdapter.add(ai);
								this.allOffers.add(ai);
								if (ai.offersType == 1) {
									this.trialAdapter.add(ai);
									this.trialOffers.add(ai);
								} else if (ai.offersType == 2) {
									this.gameAdapter.add(ai);
									this.gameOffers.add(ai);
								}
							}
						}
						//排序
						this.allAdapter.sort(comparator);
						//根据数据的变化更改数据
						this.allAdapter.notifyDataSetChanged();
						this.trialAdapter.sort(comparator);
						this.trialAdapter.notifyDataSetChanged();
						this.gameAdapter.sort(comparator);
						this.gameAdapter.notifyDataSetChanged();

						// A successful load turns tips off in TheConnect and returns early, so the
						// spinner below is not shown.
						this.loadedFromCache = true;
						//关闭提示
						TheConnect.getInstance(this.activity).setShowTipsEnable(false);
						return;
					}
				}
			} catch (FileNotFoundException e) {
			}
		}
		// Reached only when the cache gave nothing to show.
		this.loadedFromCache = false;
		this.loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Tab主页切换事件
	 */
	@Override
	public void onClick(View view) {
		// A clicked view without one of the three tags does nothing; the pager's page change then
		// updates which tab is highlighted.
		String tag = (String) view.getTag();
		if ("btn_title_f".equals(tag)) {
			this.pager.setCurrentItem(0);
		} else if ("btn_title_s".equals(tag)) {
			this.pager.setCurrentItem(1);
		} else if ("btn_title_t".equals(tag)) {
			this.pager.setCurrentItem(2);
		}
	}

	/**
	 * 刷新下载按钮
	 */
	@Override
	public void onRefresh() {
		// Only rows whose package has a download task are refreshed. Each list is searched by the
		// package-name tag, and the first match in each list is rebound.
		Map appMap = DownloadManager.getInstanse(this.activity).getTaskMap();
		Iterator iterator = appMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			View view = this.allList.findViewWithTag(key);
			if (view != null) {
				((RecommendItemView) view).refresh();
			}
			view = this.trialList.findViewWithTag(key);
			if (view != null) {
				((RecommendItemView) view).refresh();
			}
			view = this.gameList.findViewWithTag(key);
			if (view != null) {
				((RecommendItemView) view).refresh();
			}
		}
	}
}
