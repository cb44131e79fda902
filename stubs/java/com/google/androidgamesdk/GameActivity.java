package com.google.androidgamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the Android Game Development Kit's GameActivity, whose native half lives in the
 * game's own library and cannot run here. It is a plain Activity whose content is a SurfaceView,
 * and it takes that view's SurfaceHolder.Callback calls, so subclasses hear when Android creates
 * the surface.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    }
}
