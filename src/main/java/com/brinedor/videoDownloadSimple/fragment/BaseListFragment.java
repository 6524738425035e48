/*
 * Base fragment for one searchable result list. It owns a pull-to-refresh ListView, a no-data
 * view, a loading view and a search-in-web button, and leaves fetching and list storage to
 * subclasses through onCreateAdapter, doLoadMore and clearCurrentList. startSearchByKeyWord stores
 * the keyword, shows loading, clears the list and asks for the first page; the listener it passes
 * then switches to results or not-found from the returned count. Footer pulls ask for further
 * pages the same way. The keyword is kept in saved state, and a restored non-empty keyword reruns
 * the search in onActivityCreated.
 */
package com.brinedor.videoDownloadSimple.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.commonlibrary.util.CommUtil;
import com.brinedor.commonlibrary.view.PullToRefreshView;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoDownloadSimple.SearchInWebListAdapter;
import com.brinedor.videoDownloadSimple.WebActivity;
import com.brinedor.videoplayer.R;

public abstract class BaseListFragment extends Fragment implements PullToRefreshView.OnFooterRefreshListener, SearchInWebListAdapter.OnClickWebListener {
    private static final String TAG = "BaseListFragment";
    protected static final String ARG_INDEX = "index";
    protected static final String EXTRA_KEY_WORD = "fragment_key_word";

    private ListView listView = null;
    private PullToRefreshView pullToRefreshView = null;
    private ImageView noDataImageView = null;
    private TextView noDataTextView = null;
    private View noDataView = null;
    private View loadingView = null;

    /**
     * List index from ARG_INDEX, passed back to the host in onSearchOver.
     */
    private int mIndex = 0;

    /**
     * Created in onActivityCreated on the activity's main looper; runOnUIThread posts to it, so
     * nothing may be posted before then.
     */
    private Handler handler = null;

    private String keyWord = "";
    protected OnSearchOverListener onSearchOverListener = null;

    /**
     * Set in onCreate when a non-empty keyword was restored, and cleared once onActivityCreated
     * has rerun that search.
     */
    private boolean isAutoSearchAfterInit = false;

    private View searchMoreBtn = null;
    private TextView searchMoreBtnText = null;
    private PopupWindow targetWebSelectPopupWindow = null;
    private SearchInWebListAdapter searchInWebListAdapter = null;

    /**
     * The shown subclass calls onOver with the total item count after a load ends, whether it
     * succeeded or failed.
     */
    interface OnLoadOverListener {
        void onOver(int dataCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIndex = getArguments().getInt(ARG_INDEX);
        }
        if (savedInstanceState != null) {
            // Restoring a keyword only marks the search to be rerun, because the views and handler
            // do not exist yet at this point.
            keyWord = savedInstanceState.getString(EXTRA_KEY_WORD, "");
            isAutoSearchAfterInit = (!TextUtils.isEmpty(keyWord));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_WORD, keyWord);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_base_list, container, false);
        pullToRefreshView = view.findViewById(R.id.pull_to_fresh);
        listView = view.findViewById(R.id.result_listview);
        noDataView = view.findViewById(R.id.nodata);
        noDataImageView = view.findViewById(R.id.nodata_imageview);
        noDataTextView = view.findViewById(R.id.nodata_textview);
        loadingView = view.findViewById(R.id.loading);
        searchMoreBtn = view.findViewById(R.id.search_more_button);
        searchMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The height is computed on each click from the current screen height less the
                // button's own height.
                targetWebSelectPopupWindow.setHeight(CommUtil.getScreenHeight(getActivity()) - v.getHeight());
                targetWebSelectPopupWindow.showAtLocation(view, Gravity.TOP, 0, 0);
            }
        });
        searchMoreBtnText = view.findViewById(R.id.search_more_button_text);
        View goSearchView = view.findViewById(R.id.nodata_btn_go_search);
        goSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSearchOverListener != null) {
                    onSearchOverListener.onGoSearch();
                }
            }
        });

        // The subclass adapter is bound once per view creation, and the default empty view stays
        // shown until a search runs.
        listView.setAdapter(onCreateAdapter());
        pullToRefreshView.setOnFooterRefreshListener(this);
        resetNodataView(R.drawable.nodata_default, R.string.search_list_empty);
        showNodataView();

        initPopupWindow();
        return view;
    }

    private void initPopupWindow() {
        RelativeLayout rootView = new RelativeLayout(getActivity());
        // A translucent black backdrop (alpha 102 of 255) fills the popup. The site list is pinned
        // to its bottom at 500 pixels high, and a click on the backdrop dismisses the popup.
        rootView.setBackgroundColor(Color.argb(102, 0, 0, 0));
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ListView listView = new ListView(getActivity());
        rootView.addView(listView, layoutParams);
        searchInWebListAdapter = new SearchInWebListAdapter(getActivity());
        // Choosing a site in this adapter calls back onGotoUrl on this fragment.
        searchInWebListAdapter.setOnClickWebListener(this);
        targetWebSelectPopupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView.setBackgroundColor(Color.rgb(245, 245, 245));
        listView.setDividerHeight(1);
        targetWebSelectPopupWindow.setOutsideTouchable(true);
        listView.setAdapter(searchInWebListAdapter);
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetWebSelectPopupWindow.dismiss();

            }
        });
    }

    public boolean isPopupWindowShowing() {
        // Returns false before onCreateView has built the popup.
        return targetWebSelectPopupWindow != null ? targetWebSelectPopupWindow.isShowing() : false;
    }

    public void dismissPopupWindow() {
        if (targetWebSelectPopupWindow != null) {
            targetWebSelectPopupWindow.dismiss();
        }
    }

    @Override
    public void onGotoUrl(SearchInWebListAdapter.SearchWebsite searchWebSite, String url) {
        // Closes the chooser, then opens the chosen site's URL in WebActivity without a title
        // extra.
        targetWebSelectPopupWindow.dismiss();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_WEB_URL, url);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler(getActivity().getMainLooper());
        if (isAutoSearchAfterInit) {
            startSearchByKeyWord(keyWord);
            isAutoSearchAfterInit = false;
        }
    }

    public void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    protected abstract BaseListAdapter onCreateAdapter();

    protected abstract void doLoadMore(OnLoadOverListener listener);

    public void resetNodataView(int noDataImageResId, int noDataStringResId) {
        noDataImageView.setImageResource(noDataImageResId);
        noDataTextView.setText(noDataStringResId);
    }

    /**
     * In each of these three states exactly one of the list, no-data and loading views is visible.
     * The search-in-web button is shown for results and loading, and showNodataView leaves it as
     * it was.
     */
    public void showResultView() {
        pullToRefreshView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        searchMoreBtn.setVisibility(View.VISIBLE);
    }

    public void showNodataView() {
        pullToRefreshView.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    public void showLoadingView() {
        pullToRefreshView.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        searchMoreBtn.setVisibility(View.VISIBLE);
    }

    public void startSearchByKeyWord(final String keyword) {
        // The keyword reaches the site chooser and the button label before loading starts, so
        // search-in-web uses the new keyword even if the request fails.
        this.keyWord = keyword;
        searchInWebListAdapter.setSearchKeyWord(keyword);
        searchMoreBtnText.setText(String.format(getString(R.string.search_in_web), keyWord));
        showLoadingView();
        // Clearing before doLoadMore makes the shown subclass request its first page, since it
        // takes its offset from the list size.
        clearCurrentList();
        doLoadMore(new OnLoadOverListener() {
            @Override
            public void onOver(final int dataCount) {
                // The host gets the count on whatever thread onOver runs on; only the view switch
                // is posted to the UI thread. A count of 0 shows the not-found image and text and
                // keeps the search-in-web button visible.
                if (onSearchOverListener != null) {
                    onSearchOverListener.onSearchOver(mIndex, dataCount);
                }
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dataCount > 0) {
                            showResultView();
                        } else {
                            searchMoreBtn.setVisibility(View.VISIBLE);
                            resetNodataView(R.drawable.nodata_search, R.string.not_found);
                            showNodataView();
                        }
                    }
                });
            }
        });
    }

    protected abstract void clearCurrentList();

    public String getKeyWord() {
        return keyWord;
    }

    protected abstract String getSearchMoreLinkUrl();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach: execute");
        // The listener comes only from a host that implements OnSearchOverListener and is dropped
        // in onDetach, so every caller checks it for null.
        if (context != null && context instanceof OnSearchOverListener) {
            onSearchOverListener = (OnSearchOverListener) context;
            Log.i(TAG, "onAttach: listener not null");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSearchOverListener = null;
    }

    @Override
    public void onFooterRefresh(final PullToRefreshView view) {
        // A footer pull loads the next page through the same doLoadMore. The count is ignored, and
        // the footer spinner stops on the UI thread whether or not rows were added.
        doLoadMore(new OnLoadOverListener() {
            @Override
            public void onOver(final int dataCount) {
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        view.onFooterRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * Implemented by the host activity. onSearchOver receives the list index and total count,
     * onDownloadClicked the item whose download began, and onGoSearch fires from the no-data
     * view's search button.
     */
    public interface OnSearchOverListener {
        void onSearchOver(int index, int dataCount);

        void onDownloadClicked(MusicModel music);

        void onGoSearch();
    }

}
