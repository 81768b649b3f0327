package com.valvodex.generic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvodex.generic.databinding.ActivityHelpMoreCopyrightItemBinding;
import com.valvodex.generic.databinding.ActivityHelpMoreListItemBinding;
import com.valvodex.generic.databinding.ActivityHelpMoreSectionItemBinding;
import com.valvodex.generic.databinding.ActivityHelpViewBinding;

/**
 * The help screen: the how-to and techniques pages (assets help/html/) in the web view, and the
 * more list (a section row, the tutorial row and the copyright row).
 */
public class GenHelpActivity extends GenericDialog
{
	/**
	 * The help screen that GenTutorialActivity's Close returns to, kept like
	 * GenSettingsActivity.classCaller.
	 */
	public static Class<?> classCaller = null;

	/**
	 * Row constants equal list positions and view types; getView and the click listener rely on
	 * that.
	 */
	private static final int ROW_SECTION = 0;
	private static final int ROW_TUTORIAL = 1;
	private static final int ROW_COPYRIGHT = 2;

	protected ActivityHelpViewBinding binding;

	/**
	 * The more list: one row of each kind, in this order.
	 */
	protected class HelpMoreAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			// One view type per row, so a recycled view never crosses row kinds.
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return position == ROW_TUTORIAL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position == ROW_SECTION)
			{
				// convertView is not reused; each call inflates a new row, which costs little for
				// three rows.
				ActivityHelpMoreSectionItemBinding item = ActivityHelpMoreSectionItemBinding.inflate(getLayoutInflater(), parent, false);
				item.helpMoreSectionTextView.setText(R.string.GenHelpMoreSectionTitle);
				return item.getRoot();
			}
			if (position == ROW_TUTORIAL)
			{
				ActivityHelpMoreListItemBinding item = ActivityHelpMoreListItemBinding.inflate(getLayoutInflater(), parent, false);
				item.moreHelpItemImageView.setImageResource(R.drawable.title_tutorial);
				item.moreHelpItemTextView.setText(R.string.GenHelpMoreTutorialTitle);
				return item.getRoot();
			}
			ActivityHelpMoreCopyrightItemBinding item = ActivityHelpMoreCopyrightItemBinding.inflate(getLayoutInflater(), parent, false);
			item.helpMoreLogoImageView.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
			item.helpMoreNameTextView.setText(getApplicationInfo().loadLabel(getPackageManager()));
			item.helpMoreVersionTextView.setText(getString(R.string.GenHelpMoreVersionFmt, BuildConfig.VERSION_NAME));
			item.helpMoreCopyRightTextView.setText(R.string.GenHelpMoreCopyright);
			return item.getRoot();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// After recreation the saved caller comes back, since onDestroy cleared the static
			// field.
			classCaller = (Class<?>) savedInstanceState.getSerializable("classCaller");
		}
		else
		{
			// getClass is the running screen's class, a subclass when the app supplies one.
			classCaller = getClass();
		}

		binding = ActivityHelpViewBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setCustomTitleDrawable(R.drawable.title_info);

		// Alpha 1 of 255 gives a nearly transparent page background.
		binding.helpWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		// A fixed 100% text zoom keeps the pages from following the system font size.
		binding.helpWebView.getSettings().setTextZoom(100);
		binding.helpWebView.getSettings().setSupportZoom(false);

		binding.howToButton.setOnClickListener(v -> showPage("help/html/howto.html"));
		binding.techniquesButton.setOnClickListener(v -> showPage("help/html/techniques.html"));
		binding.moreButton.setOnClickListener(v -> {
			binding.helpWebView.setVisibility(View.GONE);
			binding.helpMoreListView.setVisibility(View.VISIBLE);
		});

		binding.helpMoreListView.setAdapter(new HelpMoreAdapter());
		binding.helpMoreListView.setOnItemClickListener((parent, view, position, id) -> {
			if (position == ROW_TUTORIAL)
			{
				// getConcreteClass picks the app's own tutorial screen class.
				startActivity(new Intent(this, GenericApplication.getConcreteClass(GenTutorialActivity.class)));
				// Slides in from the left; onBackPressed here slides out downward.
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
			}
		});

		showPage("help/html/howto.html");
	}

	/**
	 * Shows a help page (the device language's one when the assets hold it) in place of the list.
	 */
	protected void showPage(String path)
	{
		binding.helpMoreListView.setVisibility(View.GONE);
		binding.helpWebView.setVisibility(View.VISIBLE);
		binding.helpWebView.loadUrl(String.format("file:///android_asset/%s", GenAppUtils.getLocalizedAssetPath(path)));
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putSerializable("classCaller", classCaller);
	}

	@Override
	protected void onDestroy()
	{
		// Cleared whenever this screen goes, recreation included; onSaveInstanceState has saved it
		// by then.
		classCaller = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Called after super so the animation applies to the finishing screen.
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
	}
}
