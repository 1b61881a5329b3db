/*
 * Shows a welcome document as a fragment built from a parsed DocNode, which is either set directly
 * with setDoc or fetched from the click URL through WelcomeGetRequest. onCreate reads the
 * arguments, onCreateView inflates the layout and finds the activity's swipe-refresh widget, and
 * onActivityCreated either starts the request or builds the views at once. addViews turns image,
 * markdown and tab nodes into views. Tabs become a pager whose Skip and Next buttons end the
 * welcome flow: they ask the activity for its app config and clear the first-run flag.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.treebuilder.TagNode;

public class WelcomeFragment extends Fragment {

	/**
	 * Argument keys. newInstance writes the click URL and override-title keys plus a literal
	 * lastPage key, and onCreate reads them back.
	 */
	public static final String ARG_CLICK_URL = "clickUrl";
	public static final String ARG_OVERRIDE_TITLE = "overrideTitle";
	public static final String ARG_SHOW_DEFAULT = "showDefault";
	public static final String ARG_POSITION = "position";

	/**
	 * Parsed document set through setDoc. When it is still null at onActivityCreated, the document
	 * is requested from clickUrl instead.
	 */
	public TagNode node;
	
	public WelcomeTabPagerAdapter tabPagerAdapter;
	public View rootView;
	public String clickUrl;
	public boolean overrideTitle = false;
	public boolean showDefault = false;
	/**
	 * Selected pager index. -1 means no page has been chosen yet.
	 */
	public int currentPos = -1;
	/**
	 * Both buttons are looked up and wired on the first createTabView. After that the page
	 * listener only changes their text and visibility.
	 */
	public Button skipButton = null;
	public Button nextButton = null;
	/**
	 * Set by addViews and read by image views to get their download height.
	 */
	public ViewGroup contentGroup = null;
	public SwipeRefreshLayout swipeRefresh;
	public String title;
	public boolean lastPage;

	/**
	 * Always stores false for override-title and never sets show-default, so onCreate leaves
	 * showDefault false for fragments built here.
	 */
	public static WelcomeFragment newInstance(String clickUrl, boolean lastPage) {
		Bundle args = new Bundle();
		args.putString(ARG_CLICK_URL, clickUrl);
		args.putBoolean(ARG_OVERRIDE_TITLE, false);
		args.putBoolean("lastPage", lastPage);
		WelcomeFragment fragment = new WelcomeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Picks the target container first. Documents without an exclusive node render into
	 * content_linear, which for non-default documents comes from a newly inflated
	 * fragment_content2 added to the content area. Each child is then mapped by its label, and
	 * unknown labels are skipped.
	 */
	public void addViews(Context ctx, DocNode docNode, boolean defaultNode) {
		ViewGroup container = rootView.findViewById(R.id.content_fragment);
		contentGroup = container;
		LayoutInflater inflater = LayoutInflater.from(ctx);

		for (int i = 0; i < container.getChildCount(); i++) {
			String label = String.format("addViews: child [%d] %s", i + 1,
							container.getChildAt(i).toString());
		}
		// test if the doc includes a declaration that it wants to be the only
		// node
		if (!docNode.hasExclusive()) {
			if (!defaultNode)
				container = (ViewGroup) View.inflate(ctx, R.layout.fragment_content2, container);
			container = container.findViewById(R.id.content_linear);
		}
		// No content_linear means nothing is rendered.
		if (container == null)
			return;
		String label = container.toString();
		long st = System.currentTimeMillis();

		for (TagNode child : docNode.getElements()) {
			View view = null;
			label = "addViews: " + child.mLabel;
			switch (child.mLabel) {
				case IMG:
					view = createImageView(inflater, (ImageNode) child, container, defaultNode);
					break;
				case MD:
					view = createMarkdownView(inflater, (MarkdownNode) child, container, defaultNode);
					break;
				case TABS:
					view = createTabView(inflater, (TabNode) child, container, defaultNode);
					break;

				default:
					break;

			}
			// createTabView inflates with attachToRoot true, so its view is already in the
			// container and is not added a second time.
			if (view != null)
				if (child.mLabel != TagNode.Label.TABS)
					container.addView(view);
		}

		st = System.currentTimeMillis();
	}

	/**
	 * Inflates a full-size image view and defers the download until after layout, when its width
	 * is known. Images with a click URL open that URL in a ContentFragment pushed onto the back
	 * stack.
	 */
	public View createImageView(LayoutInflater inflater, final ImageNode imageNode, ViewGroup container,
					boolean defaultNode) {
		final ImageView view = (ImageView) inflater.inflate(R.layout.item_image, container, false);
		view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
	
		view.post(new Runnable() {
			@Override
			public void run() {
				// width of image view will be final here
				int width = view.getWidth();
		
				// The height comes from the content area that addViews stored before it built any
				// child.
				int height = contentGroup.getMeasuredHeight();
				// A width of zero means the view has no layout yet, so no download starts.
				if (width > 0) {
					imageNode.setMode("immediate");
					new ImageLoader().tag("imageView").download(view, imageNode, width, height);
				}
			}
		});

		// Image clicks are opened internally if clickUrl exists
		final String clickUrl = imageNode.getClickUrl();
		boolean clickable = clickUrl != null;
		view.setClickable(clickable);
		if (view.isClickable()) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentFragment toFragment = ContentFragment
							.newInstance(clickUrl);
					FragmentManager fragmentManager =
							((AppCompatActivity) v.getContext()).getSupportFragmentManager();
					fragmentManager
							.beginTransaction()
							.replace(
									R.id.main_content,
									toFragment)
							.addToBackStack(null)
							.commit();
				}
			});
		}
		return view;
	}

	public View createMarkdownView(LayoutInflater inflater, MarkdownNode markdownNode, ViewGroup container, boolean defaultNode) {
		View view = inflater.inflate(R.layout.content_markdown, container, false);
		MarkdownView markdownView = view.findViewById(R.id.markdown_text);
		// The node's style is set first and then applied to the view before the text goes in.
		markdownView.setStyle(markdownNode.getStyle());
		markdownView.getStyle().apply(markdownView);
		markdownView.setText(markdownNode.getText());
		return view;
	}

	/**
	 * Attaches a pager layout to the container, fills it from the tab node through
	 * WelcomeTabPagerAdapter, selects the starting page, and wires Skip and Next.
	 */
	public View createTabView(LayoutInflater inflater, final TabNode tabNode, ViewGroup container, boolean defaultNode) {
		View view = inflater.inflate(R.layout.content_welcome, container, true);
		final ViewPager viewPager = view.findViewById(R.id.welcome_viewpager);
		tabPagerAdapter = new WelcomeTabPagerAdapter(getChildFragmentManager(), getContext(), tabNode);
		viewPager.setAdapter(tabPagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Pull-to-refresh is off while a page swipe is in progress, so horizontal drags
				// cannot trigger it.
				swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// nothing
			}

			@Override
			public void onPageSelected(int position) {
				tabNode.getMenuItemAt(position);
				currentPos = position;
				String label = String.format("onPageSelected: cPos=%d title=[%s]", position, tabNode.getTitle());
				View root = getView().getRootView();
				AppBarLayout appBarLayout = root.findViewById(R.id.appBar);
				appBarLayout.setExpanded(true);
				// On the last page Skip is hidden and Next reads FINISH. For a three-page pager
				// that happens at position 2.
				if (nextButton != null) {
					if (position == viewPager.getAdapter().getCount() - 1) {
						skipButton.setVisibility(View.INVISIBLE);
						nextButton.setText("FINISH");
					} else {
						skipButton.setVisibility(View.VISIBLE);
						nextButton.setText("NEXT");
					}
				}
			}
		});
		int def = tabNode.getDefaultMenuItemPosition();

		String label = String.format("createTabView: def=%d cPos=%d", def, currentPos);
		Bundle args = getArguments();
    // Fragments built by newInstance always have arguments and no ARG_POSITION, so they start at
    // page 0. The default-position branch applies only to fragments with no arguments.
    if (args != null) {
      currentPos = args.getInt(ARG_POSITION, 0);
    } else if (currentPos < 0 && showDefault && def > 0)
      currentPos = def;
    viewPager.setCurrentItem(currentPos);
    TabLayout tabs = view.findViewById(R.id.welcome_tab_content);
    tabs.setupWithViewPager(viewPager);
    tabs.setVisibility(!tabNode.isVisible() ? View.GONE : View.VISIBLE);

    if (skipButton == null) {
      skipButton = view.findViewById(R.id.welcome_skip);
      // Skip ends the welcome flow: the activity fetches its config with no extras, and
      // sc_firstrun is stored as false in the MainActivity preferences.
      skipButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((BinuActivity)getActivity()).fetchAppConfig(null);
          Context ctx = getActivity().getApplicationContext();
          SharedPreferences pref = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          editor.putBoolean("sc_firstrun", false);
          editor.apply();
        }
      });
    }
    if (nextButton == null) {
      nextButton = view.findViewById(R.id.welcome_next);
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int curr = viewPager.getCurrentItem();
          // On the last page Next acts like Skip. Otherwise it moves forward one page.
          if (curr == viewPager.getAdapter().getCount() - 1) {
            ((BinuActivity)getActivity()).fetchAppConfig(null);
            Context ctx = getActivity().getApplicationContext();
            SharedPreferences pref =
                ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("sc_firstrun", false);
            editor.apply();
          } else
            viewPager.setCurrentItem(curr + 1);
        }
      });
    }

		return view;
	}

	public int getCurrentPos() {
		return currentPos;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a document, a non-empty clickUrl starts a WelcomeGetRequest. With one, the
		// options menu is rebuilt so the share item can reflect the document, and the views are
		// added as the default node.
		if (node == null) {
			if (clickUrl != null && !clickUrl.isEmpty())
				new WelcomeGetRequest(this, clickUrl, false);
		} else {
			DocNode doc = (DocNode) node;
			AppCompatActivity act = (AppCompatActivity) getActivity();
			if (act != null)
				act.invalidateOptionsMenu();
			this.title = doc.getTitle();
			addViews(getContext(), doc, true);
		}
		// Refresh notifies only the first adapter it finds, preferring a viewpager_content pager
		// over recyclerview_fragment, and stops the spinner straight away.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				int cPos = WelcomeFragment.this.currentPos;
				View fragmentView = WelcomeFragment.this.getView();
				if (fragmentView != null) {
					View root = fragmentView.getRootView();
					ViewPager viewPager = root.findViewById(R.id.viewpager_content);
					if (viewPager != null)
						viewPager.getAdapter().notifyDataSetChanged();
					else {
						RecyclerView recyclerView = root.findViewById(R.id.recyclerview_fragment);
						if (recyclerView != null)
							recyclerView.getAdapter().notifyDataSetChanged();
					}
				}
				swipeRefresh.setRefreshing(false);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			clickUrl = args.getString(ARG_CLICK_URL);
			showDefault = args.getBoolean(ARG_SHOW_DEFAULT, false);
			overrideTitle = args.getBoolean(ARG_OVERRIDE_TITLE, false);
			lastPage = args.getBoolean("lastPage", false);
		}
		// Needed for onCreateOptionsMenu to be called, which adds the share item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DocNode docNode = null;
		if (node != null) {
			// The share item is added only for DOC-labelled nodes.
			if (node.mLabel == TagNode.Label.DOC) {
				docNode = (DocNode) node;
				ShareIntentNode shareIntent = docNode.getShareIntent();
				MenuActionUtil.mi_share(getContext(), menu, shareIntent);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_content, container, false);
		// The swipe-refresh widget is found in the activity's window, not in this fragment's
		// layout, so it is shared with the hosting screen.
		swipeRefresh = getActivity().getWindow()
						.getDecorView().findViewById(R.id.swiperefresh_widget);

		rootView = view;
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// addViews relies on rootView, so it must not run after this point.
		rootView = null;
	}

	@Override
	public void onMultiWindowModeChanged(boolean inMultiWindow) {
		super.onMultiWindowModeChanged(inMultiWindow);
	}

	/**
	 * Must be called before onActivityCreated for the document to be rendered directly instead of
	 * fetched.
	 */
	public void setDoc(TagNode node) {
		String label = node.getName();
		this.node = node;
	}

}
