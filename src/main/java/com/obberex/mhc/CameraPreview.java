/*
 * Shows a live camera preview on a SurfaceView. The two-argument constructor stores the Camera and
 * registers this view as its holder's callback. Once the surface exists, surfaceCreated turns the
 * preview to match the screen orientation, binds the camera to the surface and starts the preview.
 * Surface changes and destruction do nothing, and this class never stops the preview or releases
 * the camera.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** A basic Camera preview class */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "CameraPreview";
	
    private SurfaceHolder surfaceHolder;
    private Camera theCamera;

    /**
     * This constructor leaves theCamera and surfaceHolder null and registers no callback, so no
     * preview ever starts from a view built this way.
     */
    public CameraPreview(Context context) {
        super(context);
    }
    
    public CameraPreview(Context context, Camera camera) {
        super(context);
        theCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        // Without this registration surfaceCreated is never called and the preview never starts.
        surfaceHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try
        {

        	Camera.Parameters parameters = theCamera.getParameters();
        	
        	// When the platform API level is exactly 7, rotation goes through Camera.Parameters
        	// instead of setDisplayOrientation.
        	int sdkInt = Build.VERSION.SDK_INT;
        	if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
        	{
        		// Portrait needs a 90-degree turn of the preview to match the screen.
        		if( sdkInt != 7 )
        			theCamera.setDisplayOrientation( 90 );
        		else
        		{
        			parameters.setRotation( 90 );
        			theCamera.setParameters( parameters );
        		}
        	}
        	
        	if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        	{
        		if( sdkInt != 7 )
        			theCamera.setDisplayOrientation( 0 );
        		else
        		{
        			// At API level 7 in landscape, raw "orientation" and "rotation" parameter keys
        			// are written and pushed with setParameters.
        			parameters.set("orientation", "landscape");
        			parameters.set("rotation", 90);
        			theCamera.setParameters( parameters );
        		}
        	}

        	// The display has to be bound before startPreview; an IOException from binding skips
        	// startPreview and is swallowed.
        	theCamera.setPreviewDisplay(holder);
            theCamera.startPreview();
        }
        catch (IOException e)
        {
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	
    }

}
