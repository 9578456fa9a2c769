/*
 * Plays a video over the game's surface view and reports the outcome to native code through
 * onLoaded, onError and onFinished. beginLoad and beginPlay can be called from any thread; they
 * post their work to the UI thread through GameActivity. Loading registers with ComponentManager,
 * adds a VideoView to the surface view's parent and wires its listeners. Playing adds a black
 * background view and starts the video, so beginLoad must come first. stopUiThread removes both
 * views and unregisters, and onPause/onResume keep the position across a pause.
 */
package com.ea.ironmonkey;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;

///////////////////////////////////////////////////////////////////////////////

public
class VideoPlayer extends GameComponent
{
	////

	private long m_DataPtr;

	public void setDataPtr(long dataPtr)
	{
		m_DataPtr = dataPtr;
	}

	public long getDataPtr()
	{
		return m_DataPtr;
	}

	////

	private boolean
	m_Skippable;

	/**
	 * When true, the back key or a touch on the background ends playback early, sending onFinished
	 * before teardown.
	 */
	public void
	setSkippable(boolean skippable)
	{
		m_Skippable = skippable;
	}

	////

	private ViewGroup
	m_ParentView;

	/**
	 * Set by the first onPrepared; later prepares resume playback instead of calling onLoaded
	 * again.
	 */
	private boolean
	m_Loaded;

	/**
	 * Set once by stopUiThread; it makes teardown run only once, stops onCompletion from reporting
	 * onFinished again after a skip, and turns onPause/onResume into no-ops.
	 */
	private boolean
	m_Stopped;

	private int
	m_CurrentPosition;

	private ImageView
	m_BackgroundView;

	private VideoView
	m_VideoView;

	////

	public
	VideoPlayer()
	{
		// Views are added to the surface view's parent, so GameActivity's instance and its surface
		// view must already exist.
		m_ParentView = (ViewGroup)GameActivity.GetInstance().getSurfaceView().getParent();
	}

	public void
	beginLoad(final String path)
	{
		Logging.IM_TRACE(this,"beginLoad");

		final VideoPlayer thiz = this;

		// Views may only be built and changed on the UI thread, so beginLoad returns before
		// loading actually starts.
		runOnUiThread( new Runnable() {
			
			public void run()
			{
				thiz.beginLoadUiThread(path);
			}
		});
	}

	public void
	beginPlay()
	{
		Logging.IM_TRACE(this,"beginPlay");

		final VideoPlayer thiz = this;

		runOnUiThread( new Runnable() {
			
			public void run()
			{
				thiz.beginPlayUiThread();
			}
		});
	}

	private void
	beginLoadUiThread(String path)
	{


		final VideoPlayer thiz = this;
		final String thePath = path;

		// Registering is what routes onPause and onResume to this player; stopUiThread removes it
		// again.
		ComponentManager.getInstance().add(this);

		//

		m_VideoView = new VideoView(m_ParentView.getContext()) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				// Reroute BACK keypress to instantly complete video

				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_Skippable)
				{
					Logging.IM_TRACE(this,"Back key pressed and video is skippable; finishing...");
					thiz.onFinished();
					thiz.stopUiThread();
				}

				// The key event still reaches the default handling after a skip.
				return super.dispatchKeyEvent(event);
			}

		};

		//

		m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mediaPlayer)
			{
				Logging.IM_TRACE(this,"onPrepared");

				// Example: paused at 12000 ms, onPause stores 12000; on the next prepare m_Loaded
				// is already true, so the view seeks to 12000 and starts without calling onLoaded.
				if (m_Loaded == true)
				{
					// Resume from a pause
					m_VideoView.seekTo(m_CurrentPosition);
					m_VideoView.start();
				}
				else
				{
					thiz.onLoaded();			
				}

				m_Loaded = true;
			}
		});

		//

		m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mediaPlayer)
			{
				Logging.IM_TRACE(this,"onCompletion");

				// After a skip, onFinished was already sent, so it is not sent twice.
				if (!m_Stopped)
				{
					thiz.onFinished();
				}

				thiz.stopUiThread();
			}
			
		});

		//

		m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				Logging.IM_ERROR(this,"onError: what=" + what + ", extra=" + extra);
				
				thiz.onError();
				thiz.stopUiThread();

				// Handled here, so the view shows no error dialog and reports no completion.
				return true;
			}

		});

		//

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		m_ParentView.addView(m_VideoView, params);

		m_VideoView.setVideoPath(thePath);

		// Places the video's surface above the game's surface view.
		m_VideoView.setZOrderOnTop(true);
		m_VideoView.requestFocus();

	}

	public void
	beginPlayUiThread()
	{
		Logging.IM_TRACE(this, "beginPlayUiThread");

		final VideoPlayer thiz = this;

		// The background covers the game behind the video and returns true for every touch, so the
		// game receives none while it is shown.
		m_BackgroundView = new ImageView(m_ParentView.getContext()) {

			@Override
			public boolean onTouchEvent(MotionEvent motionEvent)
			{
				if (m_Skippable)
				{
					thiz.onFinished();
					thiz.stopUiThread();
				}
				return true;
			}};

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        m_BackgroundView.setBackgroundColor(Color.BLACK);

		m_ParentView.addView(m_BackgroundView, params);

		//

		m_VideoView.start();
	}

	private void
	stopUiThread()
	{
		// Skip handlers and onCompletion can both reach here; the flag makes the second call do
		// nothing.
		if (!m_Stopped)
		{
			Logging.IM_TRACE(this,"stopUiThread");

			m_Stopped = true;

			if (m_BackgroundView != null)
			{
				Logging.IM_TRACE(this,"Removing background view");
				m_ParentView.removeView(m_BackgroundView);
				m_BackgroundView = null;
			}

			if (m_VideoView != null)
			{
				Logging.IM_TRACE(this,"Stopping playback");
				m_VideoView.stopPlayback();

				Logging.IM_TRACE(this,"Removing video view");
				m_ParentView.removeView(m_VideoView);
				m_VideoView = null;
			}

			ComponentManager.getInstance().remove(this);
		}
	}

	////

	private native void onLoaded();

	private native void onError();

	private native void onFinished();

	private final void
	runOnUiThread(Runnable runnable)
	{
		GameActivity.GetInstance().runOnUiThread(runnable);
	}

	//// GameComponent

	@Override
	public void
	onResume()
	{
		// Nothing to resume once stopped or before the view exists.
		if (m_VideoView != null && !m_Stopped)
		{
			Logging.IM_TRACE(this,"onResume");

			m_VideoView.resume();
		}
	}

	@Override
	public void
	onPause()
	{
		if (m_VideoView != null && !m_Stopped)
		{
			Logging.IM_TRACE(this,"onPause");

			m_VideoView.pause();

			// note current position, video will start from this position using seekTo() in prepared
			// listener
			m_CurrentPosition = m_VideoView.getCurrentPosition();
			Logging.IM_TRACE(this, "current position = " + m_CurrentPosition);
		}
	}

	////

}

///////////////////////////////////////////////////////////////////////////////
