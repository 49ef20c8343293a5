/*
 * Captures one photo of a document with the legacy Camera API and writes the JPEG to the path in
 * the "output" intent extra, returning RESULT_OK on success. onCreate builds a header, a preview
 * area and a shutter button, and asks for camera permission if needed. open() is called on
 * permission grant, surfaceCreated and onResume. It returns early while a camera is held,
 * permission is missing or the surface is not valid, so the call that finds everything ready opens
 * the camera. onPause and surfaceDestroyed release it.
 */
package com.cyderia.archive;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.List;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * taking stays true from a shutter press until the write fails, takePicture throws or open()
     * resets it. Together with the disabled button it keeps a second takePicture from starting.
     */
    Camera camera; SurfaceView surface; FrameLayout preview; Button shutter; String output; boolean taking=false;
    /**
     * When permission is already granted nothing is requested here, and the camera opens from
     * surfaceCreated. The screen is kept on while scanning.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);output=getIntent().getStringExtra("output");LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFF102E44);TextView head=new TextView(this);head.setText("اسکن سند  •  HS\nبرگه را صاف و در نور کافی نگه دارید");head.setTextColor(Color.WHITE);head.setTextSize(18);head.setPadding(20,24,20,24);head.setGravity(Gravity.CENTER);LinearLayout headRow=new LinearLayout(this);
// Sizes are in dp converted to pixels: at density 2.0 the 54 dp logo is 108 px with a 28 px left
// margin. The preview gets height 0 with weight 1, so it fills what the header and button leave.
headRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);headRow.setGravity(Gravity.CENTER_VERTICAL);int logoSize=Math.round(54*getResources().getDisplayMetrics().density);LinearLayout.LayoutParams logoLp=new LinearLayout.LayoutParams(logoSize,logoSize);logoLp.setMargins(Math.round(14*getResources().getDisplayMetrics().density),0,0,0);headRow.addView(MainActivity.brandBadge(this),logoLp);headRow.addView(head,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));root.addView(headRow);surface=new SurfaceView(this);preview=new FrameLayout(this);preview.addView(surface,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));root.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));shutter=new Button(this);shutter.setText("●  ثبت صفحه");root.addView(shutter);setContentView(root);MainActivity.applySafeInsets(root);surface.getHolder().addCallback(this);shutter.setOnClickListener(v->capture());if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},7);}
    /**
     * Only the first result is read, whatever the request code. An empty result, as when the
     * dialog is dismissed, counts as refusal and finishes without setting a result.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)open();else{Toast.makeText(this,"برای اسکن، دسترسی دوربین لازم است.",Toast.LENGTH_LONG).show();finish();}}
    /**
     * Opening here covers the case where onResume ran before the surface became valid.
     */
    @SuppressWarnings("deprecation")
    @Override public void surfaceCreated(SurfaceHolder h){open();}
    @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){}
    /**
     * The preview draws into this surface, so the camera is released as soon as it goes away.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h){release();}
    // Opens the back camera, picks the largest picture size up to ~13 MP and a preview size of matching aspect, then fits the surface to it.
    @SuppressWarnings("deprecation")
    void open(){if(camera!=null||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||!surface.getHolder().getSurface().isValid())return;try{Camera.CameraInfo info=new Camera.CameraInfo();int id=0;for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info);if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){id=i;break;}}Camera.getCameraInfo(id,info);camera=Camera.open(id);taking=false;shutter.setEnabled(true);Camera.Parameters p=camera.getParameters();Camera.Size best=null;for(Camera.Size size:p.getSupportedPictureSizes()){if(size.width*size.height<=13_000_000&&(best==null||size.width*size.height>best.width*best.height))best=size;}if(best!=null)p.setPictureSize(best.width,best.height);double aspect=best==null?4d/3d:(double)best.width/best.height;Camera.Size preferred=null;for(Camera.Size size:p.getSupportedPreviewSizes()){if(size.width>1920)continue;if(preferred==null||Math.abs((double)size.width/size.height-aspect)<Math.abs((double)preferred.width/preferred.height-aspect)-.001||Math.abs((double)size.width/size.height-aspect)<.02&&Math.abs((double)preferred.width/preferred.height-aspect)<.02&&size.width>preferred.width)preferred=size;}if(preferred!=null){p.setPreviewSize(preferred.width,preferred.height);int availableWidth=preview.getWidth(),availableHeight=preview.getHeight();if(availableWidth>0&&availableHeight>0){float scale=Math.min((float)availableWidth/preferred.height,(float)availableHeight/preferred.width);surface.setLayoutParams(new FrameLayout.LayoutParams((int)(preferred.height*scale),(int)(preferred.width*scale),Gravity.CENTER));}}List<String> modes=p.getSupportedFocusModes();if(modes!=null&&modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);int rotation=getWindowManager().getDefaultDisplay().getRotation()*90;int display=(info.orientation-rotation+360)%360;p.setRotation(display);p.setJpegQuality(95);camera.setParameters(p);camera.setDisplayOrientation(display);camera.setPreviewDisplay(surface.getHolder());camera.startPreview();}catch(Exception e){Toast.makeText(this,"دوربین باز نشد؛ دسترسی دوربین یا استفاده برنامه دیگر را بررسی کنید.",Toast.LENGTH_LONG).show();release();finish();}}
    /**
     * If writing the file fails, including a null output path, the shutter is re-enabled and the
     * preview restarted so the user can retry. A synchronous failure of takePicture only
     * re-enables the shutter.
     */
    void capture(){if(camera==null||taking)return;taking=true;shutter.setEnabled(false);try{camera.takePicture(null,null,(d,c)->{try(FileOutputStream o=new FileOutputStream(output)){o.write(d);setResult(RESULT_OK);finish();}catch(Exception e){taking=false;shutter.setEnabled(true);Toast.makeText(this,"ذخیره عکس انجام نشد.",Toast.LENGTH_LONG).show();try{c.startPreview();}catch(Exception ignored){}}});}catch(Exception e){taking=false;shutter.setEnabled(true);}}
    /**
     * stopPreview may throw if the preview never started, so that is ignored. Clearing camera lets
     * open() run again.
     */
    void release(){if(camera!=null){try{camera.stopPreview();}catch(Exception ignored){}camera.release();camera=null;}}
    /**
     * Releasing on pause frees the camera for other apps, and onResume reopens it.
     */
    @Override protected void onPause(){super.onPause();release();}
    @Override protected void onResume(){super.onResume();if(surface!=null)open();}
}
