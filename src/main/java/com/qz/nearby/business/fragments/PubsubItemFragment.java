/*
 * Shows one pubsub item as a list: a header view with the publisher, summary, reward, expiry,
 * contact, tags, images, location and people who took it, and below it the item's comments loaded
 * by a cursor loader. newInstance stores the server id and an auto-refresh flag, onActivityCreated
 * validates them, and onResume calls loadPubsub, which fills the header from the local database
 * and restarts the comment loader. Network work goes through FakeService requests whose results
 * return through onReceiveServiceResult to refreshDone, which dispatches on the action string.
 * Sending a comment is two-step: sendComment(String) caches the text, and locationUpdated posts it
 * once an accepted location with an address is known.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.LoginActivity;
import com.qz.nearby.business.activities.PubsubPeopleActivity;
import com.qz.nearby.business.activities.UserProfileActivity;
import com.qz.nearby.business.adapters.CommentsCursorAdapter;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.data.PubsubUserRelationship;
import com.qz.nearby.business.location.GaodeLocationTrackAgent;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PhoneModelNameManager;
import com.qz.nearby.business.utils.SummaryHandler;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.LocationWidget;
import com.qz.nearby.business.widgets.NineImagesPanel;
import com.qz.nearby.business.widgets.PubsubExtraActionPanel;
import com.qz.nearby.business.widgets.PubsubUserHeaderWidget;
import com.qz.nearby.business.widgets.TagLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PubsubItemFragment extends RefreshFragment{
    private static final String TAG=LogUtils.makeLogTag(PubsubItemFragment.class);
    /**
     * Phases reported to the host through onSendComment: SENDING before a location is awaited,
     * SEND_FAILED when the location lacks validity or an address, and SEND_OK after the comment
     * rows are inserted and posted.
     */
    public final static int COMMENT_SENDING=1;
    public final static int COMMENT_SEND_FAILED=2;
    public final static int COMMENT_SEND_OK=3;
    
    /**
     * Lets the server be asked for the people list at most once per fragment instance, when the
     * local query finds nobody; set in onCreate and cleared in
     * QueryPubsubPeopleTask.onPostExecute.
     */
    private boolean mQueryPubsubPeopleIfNeed;

    /**
     * While true, an empty local comment cursor in loadFinished starts a network refresh; it is
     * cleared when GET_COMMENTS succeeds or fails, so an item with truly no comments is not
     * refreshed on every load.
     */
    private boolean mRefreshSinceNoData;
    private TextView mSummary;
    
    /**
     * Last location accepted by locationUpdated; it becomes the source of every comment built in
     * sendComment().
     */
    private Geo mGeo;
    /**
     * Comment text waiting for a location; empty or null means nothing is pending, and
     * sendComment() resets it to "" after posting so later location updates do not resend it.
     */
    private String mCommentCache;

    private PubsubExtraActionPanel mPubsubActionPanel;
    private OnPubsubItemListener mListener;
    
    /**
     * Starts as an empty Pubsub from onCreate and is replaced by loadPubsub with the database row,
     * which is null when the item is not stored locally yet.
     */
    private Pubsub mPubsub;
    private TextView mExpiredView;
    private TagLayout mTagLayout;
    private NineImagesPanel mNineImagesPanel;
    private PubsubUserHeaderWidget mPubsubUserHeaderWidget;
    private TextView mMoneyView;
    private TextView mDistanceView;
    private LinearLayout mPeopleLayout;

    private LocationWidget mLocationWidget;

    /**
     * Must be implemented by the hosting activity; onAttach casts the activity to it and fails
     * otherwise.
     */
    public interface OnPubsubItemListener{
        public void onCommentClick();
        public void onSendComment(int phase);
        public void onReplyComment(String displayName);
    }

    /**
     * The id is stored under "pubsub_server_id"; onActivityCreated rejects a missing bundle or a
     * negative id, and "auto_refresh" decides whether a refresh starts at once.
     */
    public static PubsubItemFragment newInstance(long pubsub_server_id,boolean refresh){
        LogUtils.LOGD(TAG, "newInstance() : "+pubsub_server_id);
        PubsubItemFragment f=new PubsubItemFragment();
        Bundle b=new Bundle();
        b.putLong("pubsub_server_id", pubsub_server_id);
        b.putBoolean("auto_refresh", refresh);
        f.setArguments(b);
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener=(OnPubsubItemListener)activity;
        }
        catch(ClassCastException e){
            throw new ClassCastException(activity.toString()+" must implement OnCommentClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Shows the usage guide keyed by this preference name, through the shared helper.
        Utils.showUserManual(getActivity(),"show_manual_pubsub_item");
        
        mQueryPubsubPeopleIfNeed=true;
        mRefreshSinceNoData=true;
        
        mPubsub=new Pubsub();
        mLocationTrack=new GaodeLocationTrackAgent(mContext,mLocationReceivedListener);
        mGeo=new Geo();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_pubsub_item, container, false);
        setupListView(v,inflater);
        hideOperationPanel();
        return v;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Bundle bundle=getArguments();
        if(bundle==null){
            throw new IllegalStateException("no arguments");
        }
        // The default of -1 turns a missing id into the invalid-id exception below.
        mPubsubServerId=getArguments().getLong("pubsub_server_id",-1);
        if(mPubsubServerId<0){
            throw new IllegalStateException("invalid pubsub server id, "+mPubsubServerId);
        }
        boolean refresh=getArguments().getBoolean("auto_refresh");
        // When the flag is set the refresh starts here, before onResume loads whatever is already
        // stored locally.
        if(refresh){
            LogUtils.LOGI(TAG, "auto refresh");
            onRefresh();
        }
        
    }
    
    @Override
    public void onResume(){
        super.onResume();
        if(!mLoading){
            loadPubsub(mPubsubServerId);
            if(mPubsub!=null){
                new QueryPubsubPeopleTask().execute(mPubsub.localDatabaseId);
            }
        }
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocationTrack.destroy();
    }
    /**
     * Only item of the summary's context menu, which createHeaderView registers on the summary
     * view.
     */
    private final static int CONTEXT_MENU_COPY=0;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.message);
        menu.add(0,CONTEXT_MENU_COPY,0,R.string.copy);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case CONTEXT_MENU_COPY:
            copy();
            return true;
        default:    return super.onContextItemSelected(item);
        }
    }
    
    @Override
    protected void onReceiveServiceResult(Intent intent,String key,String status){
        if(key.equals("comments")||key.equals("pubsub")){
            if(status.equals("service_status_ok")){
                refreshDone(intent);
            }
            else if(status.equals("service_status_failed")){
                refreshError(intent);
            }
            else{
                LogUtils.LOGE(TAG, "unknown status="+status);
            }
        }
        else{
            LogUtils.LOGW(TAG, "unknown key="+key);
        }
    }
    
    @Override
    public void onUpdate(final User updated) {
        LogUtils.LOGD(TAG, "onUpdate()");
        if((updated.id)!=(mPubsub.publisher.id)){
            LogUtils.LOGD(TAG, "update : "+updated.id+", not "+mPubsub.publisher.id+", ignore");
            return;
        }
        mPubsub.publisher = updated;
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mPubsubUserHeaderWidget.update(mPubsub);
            }
        });
    }
  
    public Pubsub getPubsub(){
        return mPubsub;
    }
    
    /**
     * Builds a one-key share with the app name as title, a fixed title link and a summary text
     * built from the item's summary; does nothing when there is no item.
     */
    public void share(){
        Pubsub pb=mPubsub;
        if(pb==null){
            LogUtils.LOGE(TAG, "no pubsub");
            return;
        }
        String qzWebsite="http://203.0.113.10/wordpress/2015/07/24/hello-world/";
       
        ShareSDK.initSDK(mContext);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl(qzWebsite);
        oks.setText(ComposeExtra.buildShareSummary(mContext,pb.summary));
        // When the item has media links the header view is handed to the share as the content to
        // share, so the pictures go with the text.
        if(pb.mediaLinks!=null&&pb.mediaLinks.length>0){
            oks.setViewToShare(mHeaderView);
        }
        oks.setSilent(true);
        oks.show(mContext);
    }
    
    /**
     * Receives the list-dialog choices; the first argument is the dialog tag ("comment" from
     * showDialog, "contact" from showContactDialog) and shadows the static TAG inside this method.
     */
    public void onClick(String TAG,String item){
        if(TAG.equals("comment")){
            clickComment(item);
        }
        else if(TAG.equals("contact")){
            clickContact(item);
        }
        else{
            throw new IllegalArgumentException("unknown tag="+TAG);
        }
    }
    
    private void clickContact(String item){
        // The contact is parsed out of the summary each time, so it always matches the currently
        // loaded item.
        ComposeExtra extra=ComposeExtra.createExtra(mPubsub.summary);
        if("phone_call".equals(item)){
            Utils.makePhoneCall(mContext,extra.contact);
        }
        else if("copy".equals(item)){
            copyContent(extra.contact);
        }
        else{
            throw new IllegalStateException("unknown item="+item);
        }
    }
    
    private void clickComment(String item){
        // mSelectComment is set when a comment row is tapped in the list; without one the choice
        // is dropped.
        if(mSelectComment==null){
            LogUtils.LOGE(TAG,"not found selected comment");
            return;
        }
        if("copy".equals(item)){
            copyContent(mSelectComment.comment);
        }
        else if("reply".equals(item)){
            reply(mSelectComment.publisher.displayName);
        }
        else if("delete".equals(item)){
            deleteComment(mSelectComment.localDatabaseId);
        }
        else{
            throw new IllegalStateException("unknown item="+item);
        }
    }
    
    /**
     * Returns false without caching when the text is empty, the user is not logged in or there is
     * no network; otherwise reports SENDING, caches the text and offers the agent's current
     * location. The result is whether that location was accepted, and if it was not, the text
     * stays cached until the location listener delivers one.
     */
    public boolean sendComment(String comment){
        if(TextUtils.isEmpty(comment)){
            LogUtils.LOGD(TAG, "no comment");
            return false;
        }
        if(!Utils.isLogin(mContext)){
            LogUtils.LOGD(TAG, "sendComment() : user not login");
            return false;
        }
        if(!Utils.isNetworkAvailable(mContext)){
            Toast.makeText(mContext, R.string.internal_error_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        mListener.onSendComment(COMMENT_SENDING);
        mCommentCache = comment;
        return locationUpdated(mLocationTrack.getLocation());
    }
    
    @Override
    protected Bundle getLoaderBundle(){
        Bundle b=new Bundle();
        b.putString("uri", Columns.CommentColumns.CONTENT_URI.toString());
        b.putString("order_column", "created_at DESC");
        return b;
    }
   
    @Override
    protected String getFramgmentName(){
        return "PubsubItem";
    }
    
    /**
     * True only when a location exists, reports itself valid and has a non-empty address, the same
     * condition locationUpdated needs before it sends a cached comment.
     */
    private boolean validGeo(){
        return mGeo!=null && mGeo.isValid()
                &&!TextUtils.isEmpty(mGeo.address);
    }

    private long mPubsubServerId;
    private GaodeLocationTrackAgent mLocationTrack;
    /**
     * When a new location is not accepted and the swipe spinner is running, the spinner is stopped
     * so it does not spin forever.
     */
    private GaodeLocationTrackAgent.OnLocationChangedListener mLocationReceivedListener=new GaodeLocationTrackAgent.OnLocationChangedListener() {
        
        @Override
        public void onLocationChanged(Geo location) {
            if(!PubsubItemFragment.this.locationUpdated(location)&&mSwipeRefreshWidget!=null&&mSwipeRefreshWidget.isRefreshing()){
                mSwipeRefreshWidget.setRefreshing(false);
            }
        }
    };
    
    /**
     * Reads the item by server id; when it is not stored locally a refresh is started and the
     * GET_PUBSUB_ID result calls this method again. Otherwise it fills every header view, decides
     * which operation buttons to show and restarts the comment loader for this item.
     */
    private void loadPubsub(long pubsubServerId){
        mPubsub=DbUtils.getPubsubByServerId(mContext.getContentResolver(), pubsubServerId);
        if(mPubsub==null){
            LogUtils.LOGD(TAG, "loadPubsub() : server id="+pubsubServerId+", not save in local");
            onRefresh();
            return;
        }
        LogUtils.LOGD(TAG, "loadPubsub() : "+mPubsub);
        // The summary is rendered by SummaryHandler and gets LinkMovementMethod so links inside it
        // can be tapped.
        mSummary.setText(SummaryHandler.process(mContext,
                ComposeExtra.parseSummary(mPubsub.summary),mSummary));
        mSummary.setMovementMethod(LinkMovementMethod.getInstance());
        ComposeExtra extra=ComposeExtra.createExtra(mPubsub.summary);
        
        boolean showHongbao=!TextUtils.isEmpty(extra.getHongbao());
        // Money is shown when it is positive or when there is no hongbao. Examples: money 5 with a
        // hongbao shows both; money 0 without one shows "0" and the unit with no icon; money 0
        // with a hongbao hides the money and shows only the icon.
        boolean showMoney=extra.money>0||!showHongbao;
        if(showMoney){
            mMoneyView.setVisibility(View.VISIBLE);
            mMoneyView.setText(extra.money+" "+mContext.getResources().getString(R.string.moneyunit));
            if(showHongbao){
                mHongbaoView.setVisibility(View.VISIBLE);
                mHongbaoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_item_hongbao));
            }
            else{
                mHongbaoView.setVisibility(View.GONE);
            }
        }
        else{
            mMoneyView.setVisibility(View.GONE);
            
            mHongbaoView.setVisibility(View.VISIBLE);
            mHongbaoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_item_hongbao));
        }
        
        // The expiry time is formatted to day precision and put into the expired_is string.
        mExpiredView.setText(mContext.getString(R.string.expired_is
                ,TimeDateUtils.dateStringUtilDay(mContext,extra.expired.getTime())));
        
        ((TextView)mContactPanel.findViewById(R.id.result)).setText(
                extra.contact);
        // The address and hongbao panels start hidden in createHeaderView and are revealed only
        // when the summary carries those values.
        if(!TextUtils.isEmpty(extra.contactAddress)){
            mContactAddressPanel.setVisibility(View.VISIBLE);
            ((TextView)mContactAddressPanel.findViewById(R.id.result)).setText(
                    extra.contactAddress);
        }
        if(!TextUtils.isEmpty(extra.getHongbao())){
            // The result text is a help hint until the password is entered; updateHongbao later
            // replaces it with the number.
            mHongbaoPanel.setVisibility(View.VISIBLE);
            ((TextView)mHongbaoPanel.findViewById(R.id.result)).setText(
                    getString(R.string.help_hongbao_input));
        }

        mPubsubUserHeaderWidget.update(mPubsub);
        
        // The destination comes from the shared data cache keyed by local id and feeds both the
        // address widget and the distance text.
        DataCache.PubsubGeo geo=NearbyApplication.sDataCache.getGeo(mPubsub.localDatabaseId, false);
        mPubsub.dest=geo.dest;
        mLocationWidget.setAddress(mPubsub.dest);
        mDistanceView.setText(GeoUtils.getDistance(mContext,mPubsub.dest));

        mPubsubActionPanel.setPubsubData(mPubsub);
        
        showTags();
        
        showImages(mPubsub.localDatabaseId);
        // 2: closed, 3: cancelled, 1: open
        if(mPubsub.status==2
                ||mPubsub.status==3){
            hideOperationPanel();
        }
        else{
            showOperationPanel();
            View takePubsub=mHeaderView.findViewById(R.id.take_pubsub);
            View cancelPubsub = mHeaderView.findViewById(R.id.cancel_pubsub);
            View closePubsub = mHeaderView.findViewById(R.id.close_pubsub);
            // The publisher always gets cancel, and close only while status is 1.
            if(isMe()){
                takePubsub.setVisibility(View.GONE);
                cancelPubsub.setVisibility(View.VISIBLE);
                if(mPubsub.status==1)
                    closePubsub.setVisibility(View.VISIBLE);
                else
                    closePubsub.setVisibility(View.GONE);
            }
            else if(!DbUtils.isTaken(mContext.getContentResolver(), mPubsub.localDatabaseId)
                    &&mPubsub.status!=1){
                takePubsub.setVisibility(View.VISIBLE);
                cancelPubsub.setVisibility(View.GONE);
                closePubsub.setVisibility(View.GONE);
            }
            else{
                hideOperationPanel();
            }
        }
        
        // Restarted rather than initialised so the selection is rebuilt with the local id of the
        // item just loaded.
        getLoaderManager().restartLoader(0, getLoaderBundle(), mLoaderListener);
    }
    
    /**
     * Without a cached current user this is false, so a logged-out viewer is treated as someone
     * other than the publisher.
     */
    private boolean isMe(){
        User me=NearbyApplication.sUserCache.getMe(true);
        return (me!=null)?(mPubsub.publisher.id==me.id):false;
    }
    
    /**
     * The operation panel is found in the header each time, so createHeaderView must have run
     * first.
     */
    private void hideOperationPanel(){
        mHeaderView.findViewById(R.id.operation_panel).setVisibility(View.GONE);
    }
    
    private void showOperationPanel(){
        mHeaderView.findViewById(R.id.operation_panel).setVisibility(View.VISIBLE);
    }
    /**
     * Posts the cached text as the current user with the last accepted location, the phone model
     * name as tail and the local creation time. Type 2 is the type showDialog checks before
     * offering delete. The text is split into pieces of at most 200 characters, and each piece
     * gets its own row and its own post request.
     */
    private void sendComment(){
        LogUtils.LOGD(TAG, "sendComment()");
        Comments c=new Comments();
        c.publisher=NearbyApplication.sUserCache.getMe(true);
        c.type=2;
        c.createdAt=TimeDateUtils.getLocalDateString();
        c.source=mGeo;
        c.pubsubId=mPubsub.id;
        c.tail=PhoneModelNameManager.phoneName(getActivity(),Build.MODEL);
        String []subs=Utils.splitStringByMaxLength(200, mCommentCache);
        // One Comments object is reused; toValues runs inside the loop, so each row gets its own
        // piece. Each piece raises commentCount, so a text split into three pieces adds three.
        for(String sub:subs){
            c.comment=sub;
            LogUtils.LOGD(TAG, "[comment] "+c);
            Uri uri=getActivity().getContentResolver().insert(
                    Columns.CommentColumns.CONTENT_URI,DbUtils.toValues(c));
            mPubsub.commentCount++;
            // Request ids are kept so the results are routed back to this fragment; the
            // POST_COMMENTS result triggers refresh() in refreshDone.
            mRequestIds.add(FakeService.postComment(getActivity(),uri));
        }
        mCommentCache="";
        if(subs!=null && subs.length>0)
            mPubsubActionPanel.setCommentCount(mPubsub.commentCount);
        
        // SEND_OK is reported once the rows are queued, not when the server has answered.
        mListener.onSendComment(COMMENT_SEND_OK);
        
    }
    
    @Override
    protected void createLoadMoreWidget(){
        super.createLoadMoreWidget();
        mLoadMoreWidget.setFinishText(getString(R.string.no_comment));
        mLoadMoreWidget.enableNoMoreDataClick(false);
    }
    
    /**
     * Header and footer are added before setAdapter, which older ListView versions require.
     */
    private void setupListView(View v ,LayoutInflater inflater){
        mSwipeRefreshWidget=(SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_widget);
        setSwipeRefreshWidget(mSwipeRefreshWidget);
        mList=(ListView)v.findViewById(R.id.pubsub_item_list);
        
        createLoadMoreWidget();
        mList.addFooterView(mLoadMoreWidget);
        
        mList.addHeaderView(createHeaderView(inflater));
        mAdapter=new CommentsCursorAdapter(mContext,mContactPhotoLoader);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Logged-out users are sent to login instead of getting the comment dialog.
                if(!Utils.isLogin(mContext)){
                    startLoginActivity();
                }
                else{
                    // Positions include the header, and the header was added without data, so
                    // getItem returns null for it; the null check makes taps on the header and
                    // footer do nothing.
                    Cursor cursor=(Cursor)parent.getAdapter().getItem(position);
                    if(cursor==null){
                        return;
                    }
                    mSelectComment=DbUtils.toComments(mContext.getContentResolver(),cursor);
                    showDialog(mSelectComment);
                }
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                PubsubItemFragment.this.scroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }
    
    /**
     * Shows a toast and stops when the summary has no contact. "Call" is offered only when the
     * contact is all digits: "12345" gives call and copy, "wx-12" gives only copy.
     */
    private void showContactDialog(){
        ComposeExtra extra=ComposeExtra.createExtra(mPubsub.summary);
        if(TextUtils.isEmpty(extra.contact)){
            Toast.makeText(mContext, R.string.help_contact_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> items=new ArrayList<String>();
        if(TextUtils.isDigitsOnly(extra.contact)){
            items.add("phone_call");
        }
        items.add("copy");

        String [] array=items.toArray(new String[items.size()]);
        ListDialogFragment newFragment=ListDialogFragment.newInstance(
                getString(R.string.contact), array);
        newFragment.show(getFragmentManager(), "contact");
    }
    private Comments mSelectComment;
    
    /**
     * Delete is offered only for type 2 comments; reply and copy are always offered, and the
     * choice comes back through onClick with the tag "comment".
     */
    private void showDialog(Comments comment){
        ArrayList<String> items=new ArrayList<String>();
        if(comment.type==2){
            items.add("delete");
        }
        items.add("reply");
        items.add("copy");

        String [] array=items.toArray(new String[items.size()]);
        ListDialogFragment newFragment=ListDialogFragment.newInstance(
                getString(R.string.comment), array);
        newFragment.show(getFragmentManager(), "comment");
    }
    
    private View mHeaderView;
    private ImageView mHongbaoView;
    private View mContactPanel;
    private View mContactAddressPanel;
    private View mHongbaoPanel;
    /**
     * Inflated without a parent because ListView owns header layout; the widget references kept
     * here are what loadPubsub, loadFinished and the click handlers use later, and mHeaderView is
     * set last.
     */
    private View createHeaderView(LayoutInflater inflater){
        View v=inflater.inflate(R.layout.pubsub_item_list_header, null);
        mPubsubUserHeaderWidget=(PubsubUserHeaderWidget)v.findViewById(R.id.pubsub_item_header);
        mPubsubUserHeaderWidget.setPhotoLoader(mContactPhotoLoader);

        mSummary=(TextView)v.findViewById(R.id.pubsub_summary);
        Utils.setTextAppearance(mContext,mSummary);
        // Long-pressing the summary opens the copy menu built in onCreateContextMenu.
        registerForContextMenu(mSummary);
        
        mHongbaoView=(ImageView)v.findViewById(R.id.pubsub_hongbao);
        
        mMoneyView=(TextView)v.findViewById(R.id.pubsub_money);
        
        mExpiredView=(TextView)v.findViewById(R.id.pubsub_expired);
        
        mContactPanel=v.findViewById(R.id.contact);
        ((TextView)mContactPanel.findViewById(R.id.text)).setText(
                getString(R.string.contact));
        ((ImageView)mContactPanel.findViewById(R.id.icon)).setImageResource(
                R.drawable.ic_item_contact_enable);
        mContactPanel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showContactDialog();
            }
        });

        mContactAddressPanel=v.findViewById(R.id.contact_address);
        mContactAddressPanel.setVisibility(View.GONE);
        ((TextView)mContactAddressPanel.findViewById(R.id.text)).setText(
                getString(R.string.contact_address));
        ((ImageView)mContactAddressPanel.findViewById(R.id.icon)).setImageResource(
                R.drawable.ic_item_address_enable);
        
        mNineImagesPanel=(NineImagesPanel)v.findViewById(R.id.pubsub_nine_thumbnail);
        
        mTagLayout=(TagLayout)v.findViewById(R.id.pubsub_tag);

        mLocationWidget=(LocationWidget)v.findViewById(R.id.pubsub_location);

        mDistanceView = (TextView)v.findViewById(R.id.distance);
        
        mPubsubActionPanel=((PubsubExtraActionPanel)v.findViewById(R.id.pubsub_item_action));
        // The take action sends the id given by the panel; the comment action is passed to the
        // host only when a listener exists.
        mPubsubActionPanel.setOnActionClickListener(new PubsubExtraActionPanel.OnActionClickListener() {
            
            @Override
            public void onTake(long itemId) {
                mRequestIds.add(FakeService.takeTask(mContext, itemId));
            }
            
            @Override
            public void onComment(long itemId) {
                if(mListener!=null)
                    mListener.onCommentClick();
            }
        });
        
        mHongbaoPanel=v.findViewById(R.id.hongbao);
        mHongbaoPanel.setVisibility(View.GONE);
        ((TextView)mHongbaoPanel.findViewById(R.id.text)).setText(
                getString(R.string.hongbao));
        ((ImageView)mHongbaoPanel.findViewById(R.id.icon)).setImageResource(
                R.drawable.ic_item_hongbao_enable);
        mHongbaoPanel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // After a correct password the panel's text holds the number, so a later tap only
                // copies it again without asking for the password.
                if(mDecrypted)
                    prompt(((TextView)mHongbaoPanel.findViewById(R.id.result)).getText().toString());
                else
                    showHongbaoDialog();
            }
        });
        
        View people=v.findViewById(R.id.people_panel);
        people.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startPubsubPeopleActivity();
            }
        });
        
        mPeopleLayout=(LinearLayout)v.findViewById(R.id.people_layout);
        
        TextView tv=(TextView)v.findViewById(R.id.close_pubsub);
        tv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Status 2 is closed; the request is skipped then, and its result comes back to
                // refreshDone as ACTION_CLOSE_TASK.
                if(mPubsub.status!=2){
                    mRequestIds.add(FakeService.closeTask(mContext, mPubsub.id));
                }
            }
        });
        
        TextView tv1=(TextView)v.findViewById(R.id.cancel_pubsub);
        tv1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The cancel result arrives in refreshDone as ACTION_CANCEL_TASK, which marks the
                // item cancelled locally.
                if(mPubsub.status!=2){
                    mRequestIds.add(FakeService.cancelTask(mContext, mPubsub.id));
                }
            }
        });
        
        TextView tv2=(TextView)v.findViewById(R.id.take_pubsub);
        tv2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The take result arrives as TAKE_TASK and is applied locally by updateTakeTask.
                if(mPubsub.status!=2){
                    mRequestIds.add(FakeService.takeTask(mContext, mPubsub.id));
                }
            }
        });
        mHeaderView=v;
        return v;
    }
    
    /**
     * A non-positive id throws; the count shown on the action panel drops only when the database
     * reports a deleted row.
     */
    private void deleteComment(long id){
        if(id<=0)
            throw new IllegalStateException("comment local database id<=0");
        int ret=DbUtils.deleteComment(mContext.getContentResolver(), id,mPubsub.localDatabaseId);
        LogUtils.LOGD(TAG, "deleteComment() : comment id="+id
                +", pubsub id="+mPubsub.localDatabaseId+", ret="+ret);
        if(ret>0){
            mPubsub.commentCount--;
            mPubsubActionPanel.setCommentCount(mPubsub.commentCount);
        }
    }
    
    /**
     * Tags come from the shared tag cache by local id and are stored on the item; with no tags the
     * layout is left unchanged.
     */
    private void showTags() {
        LogUtils.LOGD(TAG, "showTags() : pubsub item id="+mPubsub.id);
        mPubsub.tags=NearbyApplication.sTagCache.getTags(mPubsub.localDatabaseId);
        if(mPubsub.tags==null||mPubsub.tags.length<=0){
            LogUtils.LOGD(TAG, "no tags");
            return;
        }
        mTagLayout.setTags(mPubsub.tags,2);
    }

    /**
     * With no media the image panel is hidden; otherwise it is shown and given every media item
     * from index 0.
     */
    private void showImages(long localDatabaseId){
        LogUtils.LOGD(TAG, "showImages() : "+localDatabaseId);
        Media[] medias=NearbyApplication.sDataCache.getMeidas(localDatabaseId,true);
        if(medias==null||medias.length<=0){
            mNineImagesPanel.setVisibility(View.GONE);
            return;
        }
        mNineImagesPanel.setVisibility(View.VISIBLE);
        mNineImagesPanel.addMedia(medias, 0);
    }
        
    /**
     * Copies the rendered summary text; an empty summary is only logged, and the copy and toast
     * still happen.
     */
    private void copy(){
        LogUtils.LOGD(TAG,"copy()");
        String content=mSummary.getText().toString();
        if(TextUtils.isEmpty(content)){
            LogUtils.LOGE(TAG, "copy() : summary is null");
        }
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
        clipboard.setText(content); 
        Toast.makeText(mContext, R.string.content_copied, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Same as copy() for a given string, used for comment text and the contact.
     */
    private void copyContent(String content){
        LogUtils.LOGD(TAG,"copyContent()");
        if(TextUtils.isEmpty(content)){
            LogUtils.LOGE(TAG, "copyContent() : content is null");
        }
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
        clipboard.setText(content); 
        Toast.makeText(mContext, R.string.content_copied, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Only passes the publisher's display name to the host, which handles the reply input.
     */
    private void reply(String userName){
        mListener.onReplyComment(userName);
    }

    @Override
    protected void loadFinished(Loader<Cursor> cursorLoader,Cursor cursor){
        super.loadFinished(cursorLoader, cursor);
        if(mRefreshSinceNoData&&cursor.getCount()==0){
            LogUtils.LOGI(TAG, "no data in local, try to fetch new.");
            onRefresh();
        }
        
    }
    
    @Override
    protected String getSelection(){
        if(mPubsub.localDatabaseId<=0){
            LogUtils.LOGE(TAG, "invalid pubsub local database id");
        }
        String seletion="pubsub_id"
                +"="+mPubsub.localDatabaseId;
        if(mSinceId>0){
            seletion+=" AND ("+"server_id"+"<="+mSinceId
                    +" AND "+"server_id"+">="+mMaxId+") ";
        }
        return seletion;
    }
    
    @Override
    protected void loadData(long sinceId,long maxId,long count,int mode){
        super.loadData(sinceId,maxId,count,mode);
        mRequestIds.add(FakeService.getPubsubById(mContext, mPubsubServerId));
        mRequestIds.add(FakeService.getComments(mContext, mPubsubServerId,sinceId,maxId,count,mode));
        mRequestIds.add(FakeService.getPubsubPeople(mContext, mPubsubServerId,-1));
    }
    
    @Override
    protected void refreshDone(Intent intent){
        String action=intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LogUtils.LOGD(TAG, "refreshDone() : "+action);
        if(action.equals("com.qz.nearby.action.POST_COMMENTS")){
            refresh();
        }
        else if(action.equals("com.qz.nearby.action.GET_COMMENTS")){
            updateByRefresh(intent);
            mRefreshSinceNoData=false;
        }
        else if(action.equals("com.qz.nearby.action.GET_PUBSUB_PEOPLE")){
            // The local people list is queried again only when the server returned at least one
            // person.
            int count=intent.getIntExtra("count", 0);
            if(count>0){
                new QueryPubsubPeopleTask().execute(mPubsub.localDatabaseId);
            }
        }
        else if(action.equals("com.qz.nearby.action.GET_PUBSUB_ID")){
            // Rebuilds the header once the item has been fetched; if the row is still missing,
            // loadPubsub starts another refresh.
            loadPubsub(mPubsubServerId);
        }
        else if(action.equals("com.qz.nearby.action.TAKE_TASK")){
            updateTakeTask();
        }
        else if(action.equals("com.qz.nearby.action.ACTION_CLOSE_TASK")){
            updateCloseTask();
        }
        else if(action.equals("com.qz.nearby.action.ACTION_CANCEL_TASK")){
            updateCancelTask();
        }
        else{
            LogUtils.LOGW(TAG, "refreshDone() : unknown action="+action);
        }
        stopRefresh();
    }
    @Override
    protected void refreshError(Intent intent){
        super.refreshError(intent);
        String action=intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LogUtils.LOGD(TAG, "refreshError() : "+action);
        if(action.equals("com.qz.nearby.action.GET_COMMENTS")){
            mRefreshSinceNoData=false;
        }
    }
    @Override
    protected boolean locationUpdated(Geo location) {
        boolean updated = false;
        if(checkLocation(location)){
            mGeo=location;
            LogUtils.LOGD(TAG, "handleLocation() : "+mGeo);
            if(TextUtils.isEmpty(mCommentCache)){
                LogUtils.LOGD(TAG, "handleLocation() : no comment waiting for a location");
            }
            else if(mGeo.isValid()&&!TextUtils.isEmpty(mGeo.address)){
                LogUtils.LOGD(TAG, "handleLocation() : comment cache not null, send comment");
                sendComment();
            }
            else{
                Toast.makeText(mContext, R.string.help_get_location_failed, Toast.LENGTH_SHORT).show();
                mListener.onSendComment(COMMENT_SEND_FAILED);
            }
            
            updated = true;
        }
        return updated;
    }
    @Override
    protected void showRefreshToast(Intent intent){
        return;
    }
    
    /**
     * Applies a successful take locally: no relationship row becomes status 0, status 1 becomes 2,
     * and any other status is left alone. Status 0 or 2 adds one to likeCount and saves it, for
     * example 4 becomes 5. The panel is hidden in every case, and a logged-in user is needed
     * because me is read without a check.
     */
    private void updateTakeTask(){
        ContentValues cv=new ContentValues();
        cv.put("pubsub_id", mPubsub.localDatabaseId);
        User me=NearbyApplication.sUserCache.getMe(true);
        cv.put("user_id", me.localDatabaseId);
        PubsubUserRelationship relationship=DbUtils.getPubsubUserRelationship(
                mContext.getContentResolver(),mPubsub.localDatabaseId,me.localDatabaseId);
        if(relationship==null){
            cv.put("status", 0);
        }
        else{
            if(relationship.status==1){
                cv.put("status", 2);
            }
            else{
                LogUtils.LOGW(TAG, "status="+relationship.status
                        +", should not changed");
            }
        }
        if(cv.containsKey("status")){
            DbUtils.insertOrReplacePubsubUserRelationship(mContext.getContentResolver(), cv);
            int status=cv.getAsInteger("status");
            if(status==0
                    ||status==2){
                mPubsub.likeCount+=1;
                DbUtils.updatePubsubTakeCount(mContext.getContentResolver(),
                        mPubsub.likeCount,mPubsub.localDatabaseId, true);
            }
            mPubsubActionPanel.setPubsubData(mPubsub);
            // The people row is reloaded so the new taker appears next to the others.
            new QueryPubsubPeopleTask().execute(mPubsub.localDatabaseId);
        }
        hideOperationPanel();
    }
    
    /**
     * The status is set in memory first, so the buttons ignore further taps; the action panel
     * changes only when the database update touched a row.
     */
    private void updateCloseTask(){
        mPubsub.status=2;
        hideOperationPanel();
        
        ContentValues cv=new ContentValues();
        cv.put("task_status", mPubsub.status);
        if(DbUtils.updatePubsub(mContext.getContentResolver(), cv,
                mPubsub.localDatabaseId, true)>0){
            mPubsubActionPanel.updateTakeAsClosed();
        }
    }
    
    /**
     * Same as updateCloseTask with status 3 and the cancelled look on the action panel.
     */
    private void updateCancelTask(){
        mPubsub.status=3;
        hideOperationPanel();
       
        ContentValues cv=new ContentValues();
        cv.put("task_status", mPubsub.status);
        if(DbUtils.updatePubsub(mContext.getContentResolver(), cv,
                mPubsub.localDatabaseId, true)>0){
            mPubsubActionPanel.updateTakeAsCancelled();
        }
    }
    private void startLoginActivity(){
        LogUtils.LOGD(TAG, "startLoginActivity()");
        Intent intent = new Intent(mContext,LoginActivity.class);
        mContext.startActivity(intent);
    }
    
    /**
     * The people screen is keyed by the local database id, not the server id.
     */
    private void startPubsubPeopleActivity(){
        Intent intent = new Intent(mContext,PubsubPeopleActivity.class);
        intent.putExtra("pubsub_local_database_id",
                mPubsub.localDatabaseId);
        mContext.startActivity(intent);
    }

    /**
     * Profiles are opened by server id, taken from the tapped photo.
     */
    private void startUserProfileActivity(long id){
        Intent intent=new Intent();
        intent.setClass(mContext, UserProfileActivity.class);
        intent.putExtra("user_server_id",id);
        startActivity(intent);
    }
    
    /**
     * Asks for a numeric password whose length, 4, also appears in the prompt text; the result is
     * handled only when the dialog's tag matches, and then goes to updateHongbao.
     */
    private void showHongbaoDialog(){
        final EditDialogFragment editDialog=EditDialogFragment.newInstance();
        editDialog.setValue(getString(R.string.help_hongbao_password
                ,4), "",InputType.TYPE_CLASS_NUMBER);
        editDialog.setListener(new EditDialogFragment.OnEditDialogFragmentClickListener() {
            @Override
            public void onResult(String content) {
                String tag=editDialog.getTag();
                if(DIALOG_EDIT_HONGBAO_PWD.equals(tag)){
                    updateHongbao(content);
                }
            }
        });
        editDialog.show(getFragmentManager(),DIALOG_EDIT_HONGBAO_PWD);
    }
    
    private final static String DIALOG_EDIT_HONGBAO_PWD="hongbao_pwd";
    private boolean mDecrypted;
    /**
     * Empty input is ignored and any length other than 4 shows an error toast. A correct password
     * puts the number into the panel, sets mDecrypted and copies the number; a wrong one only
     * shows a toast.
     */
    private void updateHongbao(String value){
        if(TextUtils.isEmpty(value)){
            return;
        }
        if(value.length()!=4){
            String es=getString(R.string.error_hongbao_password_not_equal_to,
                    4);
            Toast.makeText(mContext, es, Toast.LENGTH_SHORT).show();
            return;
        }
        ComposeExtra extra=ComposeExtra.createExtra(mPubsub.summary);
        if(extra.validate(value)){
            ((TextView)mHongbaoPanel.findViewById(R.id.result)).setText(
                    extra.getHongbaoNumber());
            ((ImageView)mHongbaoPanel.findViewById(R.id.icon)).setImageResource(
                    R.drawable.ic_item_hongbao_enable);
            mDecrypted=true;
            prompt(extra.getHongbaoNumber());
        }
        else{
            Toast.makeText(mContext, getString(R.string.error_hongbao_password), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Copies the value to the clipboard with the hongbao-specific toast; used both right after a
     * correct password and on later taps of the panel.
     */
    private void prompt(String value){
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
        clipboard.setText(value); 
        Toast.makeText(mContext, R.string.content_copied_hongbao, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reads the people who took the item off the UI thread, and onPostExecute updates the row on
     * the UI thread.
     */
    private class QueryPubsubPeopleTask extends AsyncTask<Long,Void,List<User> >{

        @Override
        protected List<User> doInBackground(Long... params) {
            long pubsubId=params[0];
            return DbUtils.getPubsubPeople(mContext.getContentResolver(), pubsubId);
        }
        
        @Override
        protected void onPostExecute(List<User> results){
            // An empty result clears the row and, only the first time, asks the server; the
            // GET_PUBSUB_PEOPLE result runs this task again when the count is positive.
            if(results==null||results.size()<=0){
                showPubsubPeopleEmpty();
                if(mQueryPubsubPeopleIfNeed){
                    mQueryPubsubPeopleIfNeed=false;
                    // The server request uses the item's server id, while the local query is keyed
                    // by its local database id.
                    mRequestIds.add(FakeService.getPubsubPeople(mContext, mPubsub.id,-1));
                }
            }
            else{
                showPubsubPeople(results);
            }
        }
    }

    /**
     * The row is rebuilt from scratch each time, and one clickable photo is added per shown user.
     */
    private void showPubsubPeople(List<User> users){
        LogUtils.LOGD(TAG, "showPubsubPeople() : size="+users.size());
        mPeopleLayout.removeAllViews();
        
        int screenWidth=Utils.getScreenWidth(mContext);
        int headerWidth=(int)getResources().getDimension(R.dimen.pubsub_item_publisher_photo_size);
        // Leaves room for two photo widths: a 1080-pixel screen with 120-pixel photos gives 9 - 2
        // = 7 photos, and with only 4 users all 4 are shown. A zero or negative count shows none.
        int headerCount=screenWidth/headerWidth-2;
        LogUtils.LOGD(TAG, "screen w="+screenWidth
                +", header width="+headerWidth+", count="+headerCount);
        if(headerCount>users.size()){
            headerCount=users.size();
        }
        for(int i=0;i<headerCount;i++){
            final User user=users.get(i);
            View v=LayoutInflater.from(mContext).inflate(R.layout.item_take_task_people_header, null);
            CircleImageView header=(CircleImageView)v.findViewById(R.id.task_people_header);
            final long userServerId=user.id;
            mContactPhotoLoader.loadPhoto(header, user.id);
            header.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startUserProfileActivity(userServerId);
                }
            });
            // Users whose pubsubStatus is 2 get a separate border colour.
            if(user.pubsubStatus==2){
                header.setBorderColor(getResources().getColor(R.color.pubsub_user_both));
            }
            mPeopleLayout.addView(v);
        }
    }
    
    /**
     * Used when the local query finds nobody, so photos from an earlier result are removed.
     */
    private void showPubsubPeopleEmpty(){
        mPeopleLayout.removeAllViews();
    }

}
