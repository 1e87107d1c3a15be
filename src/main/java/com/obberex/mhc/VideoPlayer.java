/*
 * Plays a video from a URL passed in the fragment arguments, showing a progress dialog until the
 * player is ready. A failure gets one reload at the same position. When playback ends it either
 * offers a quiz or leaves the screen. stopPosition carries the playback position between
 * preparing, error recovery, stop and saved state, and recovering stops the reload from repeating.
 * exit closes the activity on tablets and goes back on phones.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.MHCDialog;

import java.io.IOException;

public class VideoPlayer extends MhcFragment implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "VideoPlayer";

    private VideoView mVideoView;
    private String url;
    /**
     * Empty means no quiz is offered when the video ends.
     */
    private String quizID = "";
    private View rootView;
    /**
     * Position in milliseconds where playback resumes once the player is prepared; 0 starts from
     * the beginning.
     */
    private int stopPosition = 0;
    private Dialog progressDialog;
    /**
     * True from the start of a reload in onError until the reloaded source is prepared.
     */
    private boolean recovering = false;


    public VideoPlayer() {
        setFullscreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.video_player));
        rootView = inflater.inflate(R.layout.videoplayer, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // param1 is the video URL and param2 an optional quiz id; with no URL only a message is
        // shown.
        if (getArguments().containsKey("param1")) {
            url = getArguments().getString("param1");

            if (getArguments().containsKey("param2")) {
                quizID = getArguments().getString("param2");
            }

            final Dialog mProgressDialog = MhcUIHelper.getProgressDialog(context);
            progressDialog = mProgressDialog;
            // When the activity is gone or finishing, the player is never set up and mVideoView
            // stays null, which onStop and onSaveInstanceState both allow for.
            if (getActivity() != null && !getActivity().isFinishing()) {

                mProgressDialog.show();

                mVideoView = (VideoView) rootView.findViewById(R.id.surfacevideoview);

                //Handle screen rotation
                if (savedInstanceState != null) {
                    // Resumes after rotation at the position saved under "pos".
                    stopPosition = savedInstanceState.getInt("pos");
                }

                //Custom controller keeps the anchor view given at construction
                CustomController controller = new CustomController(context, mVideoView);
                controller.setMediaPlayer(mVideoView);
                // This goes to CustomController's empty override and has no effect; the anchor was
                // set in the constructor.
                controller.setAnchorView(mVideoView);
                mVideoView.setMediaController(controller);

                mVideoView.setVideoURI(Uri.parse(url));
                mVideoView.setOnCompletionListener(this);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        recovering = false;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        try {
                            // Seeks to 0 on first load, to the saved position after rotation, or
                            // to the error position after a reload. Any exception here is
                            // swallowed and playback simply doesn't start.
                            mVideoView.seekTo(stopPosition);
                            mVideoView.start();
                        } catch (Exception e) {
                            //there is some kind of error, give up.
                        }
                    }
                });
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        //we could give up but instead we'll try to just recover and continue
                        Log.e(TAG, "Error playing video");
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // A second error before the reloaded source is ready is passed on to the
                        // video view, which shows its message and then calls the completion listener.
                        if (recovering) {
                            return false;
                        }
                        // Example: an error at 42000 ms resets the player, sets stopPosition to
                        // 42000 and prepares again. onPrepared then clears this flag and resumes
                        // at 42000.
                        recovering = true;
                        int pos = mediaPlayer.getCurrentPosition();
                        // The player must be reset to its idle state before it accepts a new data
                        // source.
                        mediaPlayer.reset();

                        try {
                            mediaPlayer.setDataSource(getActivity(), Uri.parse(url));
                            // Prepared in the background; the prepared listener above then
                            // resumes playback at this position.
                            stopPosition = pos;
                            mediaPlayer.prepareAsync();
                            return true;
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        } catch (SecurityException e1) {
                            e1.printStackTrace();
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // Returning false passes the error on, so the video view shows its message
                        // and then calls the completion listener.
                        return false;
                    }
                });

            }
        } else {
            MhcUIHelper.showMessageDialog(context, "Video is not available.");
        }
        // Phones follow the sensor so the video can be watched in landscape; tablets keep their
        // orientation.
        if (!MhcUIHelper.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only the cancel item is shown, acting as a done button that leaves the player.
        menu.findItem(R.id.action_infoContent).setVisible(false);
        MenuItem doneItem = menu.findItem(R.id.action_cancel);
        doneItem.setVisible(true);

        TextView v = (TextView) doneItem.getActionView();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            // Read from the view while it still exists. onStop clears mVideoView after keeping
            // the position, so a save after stop stores that kept position.
            stopPosition = mVideoView.getCurrentPosition();
        }
        // Written even when no player was created, so a restore always finds "pos".
        outState.putInt("pos", stopPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideoView != null) {
            // The position is kept first; detaching the controller and dropping the view then
            // lets the stopped player go, and a later save stores the kept position.
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.setMediaController(null);
            mVideoView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here so the dialog isn't left showing after the fragment's view is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs at the natural end and also after an error that was passed on. With a quiz id the
        // user is asked before leaving; otherwise the screen closes at once.
        if (!quizID.isEmpty()) {
            final MHCDialog dialog = new MHCDialog(getActivity(),MHCDialog.DialogType.CONFIRM);
            View.OnClickListener positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The quiz id is stored on the shared app user before leaving, and it is
                    // stored only when the user accepts.
                    MhcAppUser.getInstance().setQuizIdToStart(quizID);
                    exit();
                }
            };
            View.OnClickListener negativeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    exit();
                }
            };
            dialog.setTitle(context.getResources().getString(R.string.health_video));
            dialog.setMessage(context.getResources().getString(R.string.take_quiz_alert));
            dialog.setPositiveButtonLabel(context.getResources().getString(R.string.ok));
            dialog.setNegativeButtonLabel(context.getResources().getString(R.string.not_now));
            dialog.setPositiveListener(positiveListener);
            dialog.setNegativeListener(negativeListener);
            dialog.show();
        } else {
            exit();
        }
    }

    /**
     * Tablets finish the whole activity, while phones go back as the Back key would.
     */
    private void exit() {
        if (MhcUIHelper.isTablet(getActivity())) {
            getActivity().finish();
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * The anchor is set once in the constructor through MediaController's own method. Any later
     * call is ignored, so the anchor stays the view given at construction.
     */
    private class CustomController extends MediaController {

        public CustomController(Context context, View anchorView) {
            super(context);
            super.setAnchorView(anchorView);
        }

        @Override
        public void setAnchorView(View view) {
            // anchor is fixed in the constructor; later calls are ignored
        }
    }
}
