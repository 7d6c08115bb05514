/*
 * Shows one forum module's statistics as a single card of label and value rows, with an
 * empty-state text view when there is nothing to show. onActivityCreated reads the module id and
 * its session, hides both views and starts a StatisticsLoadTask. The task loads forum info if it
 * is missing, then the statistics, off the main thread. Its onPostExecute turns each present count
 * into a formatted row, builds a StatisticsCard, shows the card or the empty view, and fades out
 * the progress bar. The refresh menu item and one activity-result request code start new loads,
 * and layouts and title colours follow whether the configured PrimaryBgColor equals "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.LabelValue;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.forum.ApiResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jaiden.animations.sara.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment  extends Fragment {
	/**
	 * Found in the activity's view hierarchy in onActivityCreated and null before then;
	 * onPostExecute writes to it, so a load must not finish before that lookup.
	 */
	private CardViewNative statsCard;
	protected ApplicationContext appContext;
	private ForumSession forumSession;
	protected long moduleId;
	private TextView emptyView;
	/**
	 * Holds the most recent load; the refresh item checks its status so that loads started from
	 * the menu do not overlap.
	 */
	private StatisticsLoadTask loadTask;


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The application object must be an ApplicationContext; it is set here because
		// onCreateView and the menu code read its configManager.
		this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}



	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so its root gets no layout params from the
		// container. PrimaryBgColor must be non-null, since equals is called on it.
		if (appContext.configManager.config.PrimaryBgColor.equals("DARK")){return inflater.inflate(R.layout.forum_statistics_dark, null);}
		else { return inflater.inflate(R.layout.forum_statistics_light, null);}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be set, and Bundle.getLong returns 0 when the key is absent.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		this.forumSession = appContext.forumManager.getSession(this.moduleId);
		
		// Both views are looked up through the activity, not this fragment's view, and stay hidden
		// until the first result decides which one to show.
		this.statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);
        
        this.emptyView = (TextView) getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        
		loadTask = new StatisticsLoadTask();
		loadTask.execute(new Void[0]);		
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);		
		
		// Color.parseColor throws on a colour string it cannot parse; the exception is logged and
		// the icon from the menu resource stays.
		try {
			final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			
			// Pick the refresh icon that contrasts with the action bar colour
			if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE)
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			else
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// A tap while a load is still running is ignored; a new task starts only when none
				// exists or the last one has finished.
				if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED){
					loadTask = new StatisticsLoadTask();
					loadTask.execute(new Void[0]);				
				}
				break;
	
			default:
				break;
		}
		return super.onOptionsItemSelected(item);

	}
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For this request code a new load starts whatever the resultCode is and without
            // checking whether a task is already running.
            case 111:
            	loadTask = new StatisticsLoadTask();
    			loadTask.execute(new Void[0]);	
                break;
            default:
                break;
        }
    }
	

	
    /**
     * Runs onPreExecute, doInBackground and onPostExecute in that order; the result passes between
     * them as Object and is cast back to ApiResult.
     */
    private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is null when loadStatistics caught an exception, which then takes the
			// failure branch.
			final ApiResult<ForumStatistics> loadResult = (ApiResult<ForumStatistics>) result;
	
			// getString and the views need an attached fragment, so a result that arrives after
			// detaching is dropped, progress bar included.
			if (!ForumStatisticsFragment.this.isAdded()) {
				return;
			}			

			if (loadResult != null && loadResult.success && loadResult.data != null) {
				
		        	// Uses the default locale's pattern, which groups thousands; for example,
		        	// 12345 becomes "12,345" in an English locale.
		        	DecimalFormat formatter = new DecimalFormat();
		        	List<LabelValue> list = new ArrayList<LabelValue>();
		        	
		        	// Each count is added only when non-null, so rows keep the fixed order
		        	// threads, posts, members, active, online, guests, and missing ones are
		        	// skipped.
		        	if (loadResult.data.totalThreads != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
		        		i.value = formatter.format(loadResult.data.totalThreads);
		        		list.add(i);
		        	}
		        	
		        	if (loadResult.data.totalPosts != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
		        		i.value = formatter.format(loadResult.data.totalPosts);
		        		list.add(i);
		        	}
		        	
		        	if (loadResult.data.totalMembers != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.total_members);
		        		i.value = formatter.format(loadResult.data.totalMembers);
		        		list.add(i);
		        	}
		        	
		        	if (loadResult.data.activeMembers != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.active_members);
		        		i.value = formatter.format(loadResult.data.activeMembers);
		        		list.add(i);
		        	}
		        	
		        	if (loadResult.data.totalOnline != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.total_online);
		        		i.value = formatter.format(loadResult.data.totalOnline);
		        		list.add(i);
		        	}
		        	
		        	if (loadResult.data.guestOnline != null){
		        		LabelValue i = new LabelValue();
		        		i.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
		        		i.value = formatter.format(loadResult.data.guestOnline);
		        		list.add(i);
		        	}

		        	// When every count is null, the empty view shows as on failure, but no toast
		        	// appears.
		        	if (list.size() > 0){
				        final StatisticsCard card = new StatisticsCard(ForumStatisticsFragment.this.appContext );
				        // initChildren() iterates this list without a null check, so it is set before the
				        // card is used.
				        card.statistics = list;	
				        card.init();

		
				        // The first load sets the card, and each later refresh swaps in the newly
				        // built card.
				        if (statsCard.getCard() == null) 
				        {
				            statsCard.setCard(card); 
				        } 
				        else 
				        {
				            statsCard.replaceCard(card);
				        }
				        
				        statsCard.setVisibility(View.VISIBLE);
				        emptyView.setVisibility(View.GONE);
		        	} else {
		        		statsCard.setVisibility(View.GONE);
				        emptyView.setVisibility(View.VISIBLE);	        		
		        	}
				
			} else {
				statsCard.setVisibility(View.GONE);
		        emptyView.setVisibility(View.VISIBLE);
		        // The toast appears only for a non-empty message; a null result or blank message
		        // just leaves the empty view.
		        if (loadResult != null && loadResult.message != null && loadResult.message.length() > 0) {
					Toast.makeText(ForumStatisticsFragment.this.getActivity(), loadResult.message, Toast.LENGTH_LONG).show();
				}
			}
			
			// getView is null once the view is destroyed, and any error from the lookup or the
			// animation is logged rather than thrown.
			try {
				if (ForumStatisticsFragment.this.getView() != null) {
					final ProgressBar progressBar = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
			
					final Animation anim = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
					// The bar is set to GONE only when the fade ends, so it stays visible while it
					// fades.
					anim.setAnimationListener(new ProgressHideListener(progressBar));
					progressBar.startAnimation(anim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
						
		}

		@Override
		protected final void onPreExecute() {
			try {
				// getView may still be null here; the resulting exception is caught and logged,
				// and the load goes on without a visible bar.
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(ProgressBar.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}		
		}
			
        /**
         * Runs on the background thread and returns null if loading forum info or statistics
         * throws.
         */
        private ApiResult<ForumStatistics> loadStatistics() {
        	ApiResult<ForumStatistics> result = null;

        	try {
    			// The forum info is loaded first when the session lacks it, and then the
    			// statistics are requested.
    			if (forumSession.forumInfo == null){
    				// Statistics need the forum info, so it is loaded first if it is missing.
    				appContext.forumManager.loadForumInfo(moduleId);
    			}
    			
        		result = appContext.forumManager.getStatistics(moduleId);
        	} catch (Exception ex) {
        		ErrorLogger.log(ex);
        	}
    
        	return result;
        }
    }	
	
	/**
	 * Hides the given progress bar once a fade-out animation ends; start and repeat do nothing.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}  
	
    /**
     * Card whose header and rows come from the library's init sequence: initCardHeader gives the
     * title header, initChildren turns statistics into rows, getChildLayoutId picks the themed row
     * layout and setupChildView fills each row view.
     */
    public final class StatisticsCard extends CardWithList {

        /**
         * Set by the fragment before init; initChildren iterates over it directly.
         */
        List<LabelValue> statistics;
        private List<CardWithList.ListObject> rows;


        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(mContext);
            header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;
        }

        public final class StatisticsHeaderCard extends CardHeader {

            public String imageUrl;
            
            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
            	// Null views are ignored; missing thumbnail or title views are skipped one by one.
            	if (view == null) return;
            	
            	final SimpleDraweeView thumbnailView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
        		if (thumbnailView != null) {
            		// A null or empty imageUrl hides the thumbnail. Otherwise Fresco loads the
            		// image with animation autoplay off and reuses the previous controller.
            		if (TextUtils.isEmpty(this.imageUrl)) {
            			thumbnailView.setVisibility(View.GONE);
            		} else {
            			try {
		                    thumbnailView.setController(Fresco.newDraweeControllerBuilder()
		                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build()).setAutoPlayAnimations(false)
		                            .setOldController(thumbnailView.getController()).build());
            				
            			} catch (Exception ex) {
            				ErrorLogger.log(ex);
            			}
            		}
            	}
            	
            	TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                if (titleView != null) {
                	titleView.setText(this.mTitle);
                	// The title colour follows the same DARK/light theme switch used for the
                	// layouts.
                	if (appContext.configManager.config.PrimaryBgColor.equals("DARK")){
                		titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            		} else {
                		titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
            		}
                }

            }
        }


        @Override
        protected final void initCard() {
            // Rows always exist when this card is built, so the library's empty view is turned
            // off.
            setUseEmptyView(false);

        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // The rows are rebuilt from statistics on every call, and every row gets the same list
            // icon.
            rows = new ArrayList<CardWithList.ListObject>();

            for (LabelValue statistic : statistics){
     
            	StatisticsRowItem item = new StatisticsRowItem(this);
                item.label = statistic.label;
                item.value = statistic.value;
                item.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(item);
            }

            return rows;
        }

        @Override
        public final int getChildLayoutId() {
        	// The row layout must contain row_label, row_value and icon, which setupChildView
        	// looks up without null checks.
        	if (appContext.configManager.config.PrimaryBgColor.equals("DARK")){
        		return R.layout.forum_statistics_cardwithlist_item_dark;
    		} else {
        		return R.layout.forum_statistics_cardwithlist_item_light;
    		}
        }


        /**
         * List row with a label, a value and an icon resource; clicking it shows the full value,
         * which the row itself may cut short.
         */
        public final class StatisticsRowItem extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowItem(Card parentCard) {
                super(parentCard);
                init();
            }

            private void init() {

                // Registered in the constructor, so every row gets it; the toast uses the
                // application context, so it does not depend on the activity.
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject listObject) {
                    	StatisticsRowItem cardItem = (StatisticsRowItem) listObject;
    					Toast.makeText(appContext, cardItem.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public View setupChildView(CardWithList.ListObject listObject, View convertView) {

            // convertView must come from the getChildLayoutId() layout, which holds row_label, row_value and
            // icon.
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRowItem cardItem = (StatisticsRowItem) listObject;

            label.setText(cardItem.label);	
            
            // Values longer than 20 characters show their first 19 plus "..."; for example, a
            // 25-character value is shown as 22 characters, and one of exactly 20 is shown whole.
            if (cardItem.value.length() > 20){
            	value.setText(cardItem.value.substring(0, 19) + "...");
            } else {
            	value.setText(cardItem.value);	
            }
            
            icon.setImageResource(cardItem.iconRes);
            // Tints the icon with a fixed colour at alpha 200 of 255, whatever the theme is.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }
    }

}
