/*
 * Shows the stored music list in a fragment and connects it to a controller bar and a shared
 * MusicPlayManager. Choosing a track passes it to LocalPlayerService through the manager. Play and
 * pause requests from the controller go out as broadcasts with the action
 * VIDEO_DOWNLOAD_ACTIVITY_SERVICE. Updates come back on VIDEO_DOWNLOAD_SERVICE_ACTIVITY through
 * the inner receiver, which refreshes the row highlight and the controller. The manager and its
 * list index are static, so every instance of this fragment shares them and a recreated fragment
 * restores the selection from them.
 */
package com.brinedor.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.brinedor.util.CustomStyleDialog;
import com.brinedor.videoDownloadSimple.CompleteAdapter;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;

public class LocalMusicListFormat  extends Fragment  implements   MusicControllerView.MediaPlayerControl, EditListsListener  {
	  
	  private Context mActivity;
      protected static final String ARG_INDEX ="index_video";  
      public CompleteAdapter mCompleteAdapter = null;
      private ListView  downloaCompleteList = null;
      private boolean notification_exit;
      /**
       * Registered on the host activity in onCreate and unregistered in onDestroy, so the same
       * object must be used both times.
       */
      private VodeoServiceMediaReceiver  mediaReceiver;
      MusicControllerView musicController;
	  /**
	   * Static, so the first fragment to reach init creates it. Later instances reuse it together
	   * with the list it was given then.
	   */
	  public static MusicPlayManager musicPlayManager  = null;	 
  
      
 	 
      /**
       * init needs mActivity, which onAttach has already set by the time the view is built.
       */
      @Override  
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
      	  View view = inflater.inflate(R.layout.format_local_music,container, false);  
          init(view);
          return view;
      }
	 
     @Override 
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         IntentFilter filter = new IntentFilter();
         filter.addAction("VIDEO_DOWNLOAD_SERVICE_ACTIVITY");
         mediaReceiver = new VodeoServiceMediaReceiver();
         // mActivity comes from onAttach, which runs before onCreate. The receiver stays
         // registered until onDestroy, not only while the view exists.
         mActivity.registerReceiver(mediaReceiver, filter);
     }
 
     @Override
     public void onAttach(Activity activity) {
     	 super.onAttach(activity);
     	 mActivity = activity;
     }
  
     public static LocalMusicListFormat newInstance() {
    	 LocalMusicListFormat fragment = new LocalMusicListFormat();  
         Bundle  args = new Bundle();  
         args.putInt(ARG_INDEX, 0);  
         fragment.setArguments(args);  
         return fragment;  
     }


	/**
	 * Order matters here. The adapter must exist before showMusicManager, which hands the
	 * adapter's list to a new manager and may highlight the current row. The controller reads its
	 * timing from this fragment through setMediaPlayer.
	 */
	private void init(View view) {
		  mCompleteAdapter = new CompleteAdapter(mActivity,this);		  
		  downloaCompleteList = view.findViewById(R.id.download_state_listview_complete);
		  mCompleteAdapter.setNoDataView(view.findViewById(R.id.nodata_complete));
		  downloaCompleteList.setAdapter(mCompleteAdapter);
		  mCompleteAdapter.setCellLisener(this);	
		  musicController = new MusicControllerView(mActivity);
		  // Stays hidden until a track is selected or a new-music broadcast arrives.
		  // prepareListener then makes it visible.
		  musicController.setVisibility(View.GONE);
		  musicController.setAnchorView (view.findViewById(R.id.progress_frame));		  
		  musicController.setMediaPlayer(this);
		  showMusicManager();
		  doUpdateListView(); 		  
	}
	
	private void showMusicManager() {
		// Only the first call creates the manager, so the list it keeps is the one from the first
		// adapter built.
		if(musicPlayManager == null){
			musicPlayManager =MusicPlayManager.getInstance(mActivity);
			musicPlayManager.setMusicLists(mCompleteAdapter.getMusicList());
		}
		// -1 means nothing is selected. If instead index 2 survives from an earlier fragment, the
		// controller is shown and row 2 is highlighted again.
		if(musicPlayManager.getListstIndex()  > -1){
			musicController.updateCallbackUI();
			prepareListener();	
    		mCompleteAdapter.setCurrentIndex(musicPlayManager.getListstIndex());			
		} 
	}
	
	@Override  
  	public void onResume() {  
  	    super.onResume();  
  	  
  	}
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override  
  	public void onDestroy() {  
  	     super.onDestroy();  
  	     if(mediaReceiver != null){
  	    		mActivity.unregisterReceiver(mediaReceiver);
  	     }
  	}
    
    public void prepareListener(){
    	if(musicController != null){
    		musicController.show();
    		musicController.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Each boolean extra is checked on its own, so one broadcast can both announce a track and
     * report an exit. The list and the controller are refreshed on every broadcast.
     */
    private class  VodeoServiceMediaReceiver extends  BroadcastReceiver{
 
		@Override
		public void onReceive(Context context, Intent intent) {
    		boolean isNewMusic = intent.getBooleanExtra("new_music", false);
    		if(isNewMusic){
    			musicController.setMusicName(intent.getStringExtra("title"));
    			prepareListener();						
    			boolean changeMusic = intent.getBooleanExtra("change_music", false);
    			// Without change_music the highlighted row stays where it was.
    			if(changeMusic) mCompleteAdapter.setCurrentIndex(musicPlayManager.getListstIndex());
    		}
    		boolean exitMusic = intent.getBooleanExtra("music_exit", false);
    		if(exitMusic){
    			musicController.setVisibility(View.GONE);
    			mCompleteAdapter.setCurrentIndex(-1);
    		}
		    doUpdateListView();
    		musicController.updateCallbackUI();
		}    	
    }

    
	/**
	 * Only a broadcast is sent here: isPause is false for start and true for pause.
	 */
	@Override
	public void start() {
		musicPlayReceiver(false);
	}

	@Override
	public void pause() {
		musicPlayReceiver(true);
	} 
	
	/**
	 * These read the manager's MediaPlayer and return 0 or false before the manager exists.
	 */
	@Override
	public int getDuration() {
		return musicPlayManager != null ? musicPlayManager.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return musicPlayManager != null ? musicPlayManager.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (musicPlayManager != null) musicPlayManager.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return musicPlayManager != null ? musicPlayManager.isPlaying() : false;
	}
    
	public  void doUpdateListView(){		 
		mCompleteAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Always 0, so the controller is given no buffering figure.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}
 
	/**
	 * Pauses playback before the options dialog opens. The callback acts only while the dialog is
	 * still showing: it dismisses the dialog, then dispatches on the type string. An unknown type
	 * just closes the dialog.
	 */
	@Override
	public void editMusicClicked(final MusicModel model,final int index) {
		if (model != null) {
			pause(); 
			EditMusicDialog dlg=new EditMusicDialog(mActivity,model);
			dlg.setListener(new DialogListener() {	
				@Override
				public void dimissCallListener(EditMusicDialog dialog, String dialogType) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						switch (dialogType) {
						case "editName":

							editMusicName(model,index);
							break;
						case "delete":

							deleteMusic(model,index);
							break;
						case "showInfo":

							showMusicInfo(model);
							break;
						case "getPath":

							getPaths(model);
							break;

						default:
							break;
						}
					}
 				}
			});
			dlg.show();	
 		}
	}

	/**
	 * Any type other than "pause" is passed to the controller's musicPlay.
	 */
	@Override
	public void onChangePlayStatus(String type) {
		if (type.equals("pause")) {
			musicPlayReceiver(true);
 		} else {
 			musicController.musicPlay();
 		}
 		
	} 

    @Override
	public void starNewMusic(MusicModel model) {
		if (model!= null &&!model.getNativeFileUrl().equals(""))  {
    		// The adapter's current row is copied into the manager first, so nextPlayMusic and
    		// previousNusic step from the track just chosen. A null model or an empty path starts
    		// nothing.
    		musicPlayManager.setListsIndex(mCompleteAdapter.getCurrentIndex());
    		musicPlayManager.starPlayService(model); //开启音乐的service
    	}
	}
  
    public void getPaths(MusicModel model){
    	
    	if(model != null && !"".equals(model.getNativeFileUrl())){
    		Toast.makeText(mActivity, model.getNativeFileUrl(), Toast.LENGTH_LONG).show();
 		}
    }
    
    /**
     * The flag tells the rename dialog whether this item is the one the manager has selected.
     */
    public void editMusicName(MusicModel model,int index){  
		int curIndex = musicPlayManager.getListstIndex();
		boolean  sendMsg = false;
		if(curIndex == index)  sendMsg = true;
		EditMusicNameDialog dlg = new EditMusicNameDialog(mActivity,this, model,sendMsg);
        dlg.show(); 	    	
    }        
   
    
    /**
     * Works out where the selection will be once the item is removed. With current index 3,
     * deleting 1 gives 2, deleting 3 gives -1 and deleting 5 leaves 3. Nothing is removed until
     * the user confirms in popDialog.
     */
    public void deleteMusic(MusicModel model,int index){
    	int  curIndex = musicPlayManager.getListstIndex();
    	if(index < curIndex) curIndex--;
		else if(index == curIndex) curIndex = -1;
		popDialog(model,curIndex);
    } 
     
    public void showMusicInfo(MusicModel model){
    	EditMusicShowInfo dlg = new EditMusicShowInfo(mActivity, model);
        dlg.show();    	
    }
    
    /**
     * The confirm action sits in the negative button slot and cancel sits in the positive one.
     * Touching outside the dialog does not dismiss it.
     */
    private void  popDialog(final  MusicModel model,final int index) {
    	  CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(mActivity);
    	  builder.setTitle("");
    	  builder.setMessage(R.string.quit_music_delete);
    	  builder.setMessageGravity(Gravity.CENTER);
    	  builder.setNegativeButton(R.string.ok,  new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	 // The index computed in deleteMusic is applied to both the adapter and the
    	    	 // manager. If the selected item itself was removed, the controller is hidden and
    	    	 // a musicExit broadcast is sent.
    	    	 mCompleteAdapter.removeMusic(model);
    	    	 mCompleteAdapter.setCurrentIndex(index);
    	    	 musicPlayManager.setListsIndex(index);
    	    	 if(index == -1){
           		    musicController.setVisibility(View.GONE);		    	    		
   					Intent intent = new Intent();
   					intent.putExtra("musicExit", true);
   					intent.setAction("VIDEO_DOWNLOAD_ACTIVITY_SERVICE");
   					mActivity.sendBroadcast(intent);	
   	    	 }	  
    	      dialog.cancel();
    	    }
    	  });
    	  builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	      dialog.cancel();
    	    }
    	});
    	final CustomStyleDialog dialog = builder.create();
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.show();
     }	
  
    /**
     * dialogType carries the chosen action; editMusicClicked handles editName, delete, showInfo
     * and getPath.
     */
    public interface   DialogListener{
    	public void  dimissCallListener(EditMusicDialog dialog,String dialogType);	
    }
    
    private void musicPlayReceiver(boolean isPause) {
		Intent intent = new Intent();
		intent.putExtra("isPause", isPause);
		intent.setAction("VIDEO_DOWNLOAD_ACTIVITY_SERVICE");
		mActivity.sendBroadcast(intent);
	}



}
