/*
 * One row of the recommended-offers list. bind fills it from an offer: icon from the image cache
 * or a lazy load, title, and either download progress from the download manager or the offer's
 * memo, with an open or install label chosen by the page's installed check. Taps on the right-hand
 * area build download parameters and hand them to the page, and loaded icons are pushed to
 * matching views in all three page lists.
 */
package com.ixvivel.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvivel.BaseInfo;
import com.ixvivel.TheConnect;
import com.ixvivel.image.ImageDownloaderCallback;
import com.ixvivel.image.ImageManager;
import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadTask;
import com.ixvivel.utils.DownloadType;

import java.io.File;

final class RecommendItemView extends RelativeLayout
implements View.OnClickListener, ImageDownloaderCallback
{

	/**
	 * Inflates the row layout, finding the icon by resource id and every other child by view tag,
	 * so the layout must carry those tags.
	 */
	public RecommendItemView(OffersWallPage offersWallPage, Context context)
	{
		super(context);
		this.owner = offersWallPage;
		inflate(context, owner.getResId("rent_wall_recommend_item", "layout"), this);
		icon = (ImageView) findViewById(owner.getResId("icon", "id"));
		txtOperation = (TextView) findViewWithTag("txtOperation");
		txtTitle = (TextView) findViewWithTag("txtTitle");
		txtTips = (TextView) findViewWithTag("txtTips");
		offersItem = (RelativeLayout) findViewWithTag("offersItem");
		rightLayout = (RelativeLayout) findViewWithTag("rightLayout");
		downloadingLayout = findViewWithTag("downloadingLayout");
		progressBar = (ProgressBar) findViewWithTag("progressBar");
	}

	public final void bind(final int postion, final BaseInfo baseInfo, final int type)
	{
		this.setTag(baseInfo.packageName);
		final ImageManager imageManager = TheConnect.getInstance(getContext()).getImageManager();
		adapterType = type;
		this.position = postion;
		info = baseInfo;
		Bitmap bitmap = imageManager.getBitmap(baseInfo.logo);
		icon.setTag(baseInfo.logo);
		// A missing bitmap shows the default app icon, and a load starts only while the page is
		// not scrolling; the icon's logo URL tag is how onImageLoaded finds it later.
		if (bitmap == null)
		{
			icon.setImageResource(android.R.drawable.sym_def_app_icon);
			if (!owner.scrolling)
				imageManager.loadImage(baseInfo.logo, postion, this);
		}
		else
		{
			icon.setImageBitmap(bitmap);
		}
		txtTitle.setText(baseInfo.title);

		// While downloading, the title is hidden and the tips line shows bytes done over total
		// plus percent, e.g. 512 KB of 2 MB at 25%, or a waiting message before any task or bytes
		// exist.
		if (DownloadManager.getInstanse(getContext()).isDownloading(baseInfo.packageName))
		{
			downloadingLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			// 设置下载进度
			progressBar.setMax(100);
			txtOperation.setVisibility(View.GONE);
			txtTitle.setVisibility(View.INVISIBLE);
			DownloadTask task = DownloadManager.getInstanse(getContext()).getDownloadTask(baseInfo.packageName);
			if (task != null)
			{
				progressBar.setProgress((int) task.progress);

				if (task.downloadedBytes > 0)
				{
					txtTips.setText(Formatter.formatFileSize(getContext(), task.downloadedBytes) + "/"
							+ Formatter.formatFileSize(getContext(), task.fileSize) + "    " + task.progress + "%");
				}
				else
				{
					txtTips.setText("正在获取文件大小，请稍后...");
				}
			}
			else
			{
				progressBar.setProgress(0);
				txtTips.setText("正在获取文件信息...");
			}
		}
		else
		{
			txtOperation.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			downloadingLayout.setVisibility(View.INVISIBLE);
			txtTitle.setVisibility(View.VISIBLE);
			txtTips.setText(baseInfo.memo);
		}

		// Installed apps show their memo, replacing any progress text set above.
		if (owner.isInstalled(baseInfo.packageName))
		{
			txtOperation.setText("打开");
			txtTips.setText(baseInfo.memo);
		}
		else
		{
			txtOperation.setText("安装");
		}

		// Setting this tag keeps the tag test in onClick working, since the same listener serves
		// the row item too.
		rightLayout.setTag("rightLayout");
		offersItem.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
	}

	/**
	 * Rebinds with the last bound offer, position and type, so bind must have run first.
	 */
	public final void refresh()
	{
		bind(position, info, adapterType);
	}

	@Override
	public void onClick(View v)
	{
		// Only the right-hand area starts a download; a tap on the row item itself does nothing
		// here.
		if (v.getTag().equals("rightLayout"))
		{
			DownloadParams params = null;

			// The APK goes to the download folder on external storage when it is mounted,
			// otherwise to the app's cache directory.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				params = new DownloadParams(info.id, DownloadType.Recommend, 0, info.link, info.title, info.packageName,
						new File(Environment.getExternalStorageDirectory(), "download"), info.point.intValue(), info.message, info.memo,
						info.offersType);
			}
			else
			{
				params = new DownloadParams(info.id, DownloadType.Recommend, 0, info.link, info.title, info.packageName,
						owner.activity.getCacheDir(), info.point.intValue(), info.message, info.memo, info.offersType);
			}

			owner.startDownload(params);
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url, int type)
	{
		if (bitmap != null)
		{
			// The icon is looked up by its URL tag in all three lists, so every list holding a
			// view for that logo gets the bitmap.
			ImageView recv1 = (ImageView) owner.allList.findViewWithTag(url);
			ImageView recv2 = (ImageView) owner.trialList.findViewWithTag(url);
			ImageView recv3 = (ImageView) owner.gameList.findViewWithTag(url);

			if (recv1 != null)
				recv1.setImageBitmap(bitmap);
			if (recv2 != null)
				recv2.setImageBitmap(bitmap);
			if (recv3 != null)
				recv3.setImageBitmap(bitmap);
		}
	}

	final OffersWallPage owner;
	private ImageView icon;
	private TextView txtOperation;
	private TextView txtTitle;
	private TextView txtTips;
	private RelativeLayout offersItem;
	private RelativeLayout rightLayout;
	private View downloadingLayout;
	private ProgressBar progressBar;
	/**
	 * Last bound offer, position and type, kept for refresh.
	 */
	private BaseInfo info;
	private int position;
	private int adapterType;
}
