/*
 * Runs the broadcaster screen. Once camera and microphone permissions are granted, init builds an
 * SrsPublisher over the AppCameraView, opens the camera, and asks the server for a streaming
 * connection whose "uri" later becomes the RTMP publish target. The publish button toggles between
 * starting and stopping based on the static state field, and updateState maps each state to button
 * tint, pulsing and the visibility of the stats overlay. RTMP, encoder and record callbacks feed
 * the inner Monitor, which shows bitrates, colours the spinner by fps and turns a bitrate red when
 * its packets stop. The options dialog shares the StreamSettings instance and calls back to
 * resize, filter or tune the camera.
 */
package com.callenor.live;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONObject;

public class StreamActivity extends RoomActivity implements RoomInterface,
    RtmpHandler.RtmpListener,
    SrsRecordHandler.SrsRecordListener,
    SrsEncodeHandler.SrsEncodeListener, AppCameraView.CameraListener {

  /**
   * Only the value held in state matters; updateState derives the whole UI from it. Because state
   * is static, it outlives the activity instance and is shared by every instance of this class.
   */
  static int STATE_INIT = -1;
  static int STATE_READY = 0;
  static int STATE_CONNECTING = 1;
  static int STATE_CONNECTED = 2;
  static int STATE_DISCONNECT = 3;
  /**
   * Starts as DISCONNECT, which publish() treats as "ready to start". Any other value makes the
   * next press stop the stream instead.
   */
  static int state = STATE_DISCONNECT;
  /**
   * Created in init, so settings is null until permissions are granted.
   */
  StreamSettings settings;

  LinearLayout mWrapperStreamButtons;
  ImageView imageProgressRotate;
  RelativeLayout mRorateWrapper;
  TextView mBitrateVideo;
  TextView mBitrateAudio;
  Button mResolution;
  LinearLayout mBitrate;
  TextView mFps = null;
  ImageView mCameraChange;
  ImageButton mFlasher;
  private Camera mCamera;
  ImageView mBtnPublish;
  ImageView mOptionsStream;
  private AppCameraView mVideoView;
  private SrsPublisher mPublisher;
  private Timer mBtnPublishTimer;
  private Monitor monitor;
  /**
   * Request code that onRequestPermissionsResult matches to recognise its own permission request.
   */
  protected int REQUEST_CAMERA = 1;

  @Override
  protected void onCreate(Bundle b) {
    // Set before super.onCreate, so it is already true while the parent's onCreate runs.
    STREAM_MODE = true;
    super.onCreate(b);
    setContentView(R.layout.activity_stream);

    mBtnPublish = (ImageView) findViewById(R.id.publish);
    mVideoView = (AppCameraView) findViewById(R.id.videoView);
    imageProgressRotate = (ImageView) findViewById(R.id.progressRotate);
    mRorateWrapper = (RelativeLayout) findViewById(R.id.rorateWrapper);
    mFps = (TextView) findViewById(R.id.fps);
    mCameraChange = (ImageView) findViewById(R.id.cameraChange);
    mOptionsStream = (ImageView) findViewById(R.id.optionsStream);
    mWrapperStreamButtons = (LinearLayout) findViewById(R.id.wrapperStreamButtons);
    mBitrate = (LinearLayout) findViewById(R.id.bitrate);
    mBitrateVideo = (TextView) findViewById(R.id.bitrateVideo);
    mBitrateAudio = (TextView) findViewById(R.id.bitrateAudio);
    mFlasher = (ImageButton) findViewById(R.id.flasher);

    // When permissions are missing, the request is fired and init runs later from
    // onRequestPermissionsResult. Until then mPublisher, settings and monitor stay null.
    if(checkCameraPermissions())
      init();
  }

  /**
   * The order matters. Settings must exist before the camera id is read, and the view's handler
   * and camera id are set before the publisher wraps the view. mCamera can only be read after
   * initCamera has opened the camera.
   */
  private void init() {
    App.log("init");

    initRoom();

    settings = new StreamSettings();
    // Monitor is created before the publisher, so whenever mPublisher is non-null, monitor is too;
    // onDestroy relies on this.
    monitor = new Monitor();

    try {

      // The publish button stays disabled until streamRequest obtains a connection.
      updateState(STATE_INIT);

      App.log("set camera handler");
      mVideoView.setCameraHandler(new AppCameraView.CameraHandler(this));

      App.log("set camera: " + settings.getCameraId());
      mVideoView.setCameraId(settings.getCameraId());

      App.log("create publisher");
      mPublisher = new SrsPublisher(mVideoView);

      App.log("set encoder handler");
      // Each handler routes library callbacks back to this activity's listener methods (onRtmp*,
      // onRecord*, onEncode*).
      mPublisher.setEncodeHandler(new SrsEncodeHandler(this));

      App.log("set rtmp handler");
      mPublisher.setRtmpHandler(new RtmpHandler(this));

      App.log("set record handler");
      mPublisher.setRecordHandler(new SrsRecordHandler(this));

      App.log("set screen orientation: " + orientation);
      mPublisher.setScreenOrientation(orientation);

      // initCamera only opens the camera when the publisher has none, so the later onStart call
      // does not open it a second time.
      initCamera();

      // The flash handler re-reads the camera on every click rather than relying on this cached
      // reference.
      mCamera = mPublisher.getCamera();

      // The supported sizes are only logged. A failure here is logged and does not abort init.
      if (mCamera != null) {
        try {
          final List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
          final List<Camera.Size> supportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();

          for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            App.log("Supported preview size: " + supportedPreviewSizes.get(i).width + "x" + supportedPreviewSizes.get(i).height);
          }
          for (int i = 0; i < supportedPictureSizes.size(); i++) {
            App.log("Supported picture size: " + supportedPictureSizes.get(i).width + "x" + supportedPictureSizes.get(i).height);
          }

        } catch (final Exception ex) {
          App.error(ex);
        }
      }

      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        mFlasher.setVisibility(View.VISIBLE);
        mFlasher.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mCamera = mPublisher.getCamera();

            if (mCamera != null) {
              // The torch is offered only when the publisher's camera id equals the back-facing
              // constant; any other id shows an alert.
              if (mPublisher.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                  Camera.Parameters parameters = mCamera.getParameters();
                  // Turns the torch on when the current mode is anything other than torch, and
                  // turns it off otherwise. The new parameters take effect only through
                  // setParameters below.
                  if(!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    mFlasher.setImageResource(R.drawable.flash_off);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                  } else {
                    mFlasher.setImageResource(R.drawable.flash_on);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                  }
                  mCamera.setParameters(parameters);
                } catch (Exception e) {
                  App.error(e);
                  alert("Ошибка фонарика: " + e.getMessage());
                }
              } else {
                alert("Фонарик работает только на задней камере");
              }
            }
          }
        });
      } else {
        mFlasher.setVisibility(View.GONE);
      }

      // Runs last, so the connection is requested only if the camera setup above did not throw.
      streamRequest();

    } catch (Exception e) {
      App.error(e);
      // Any exception whose message contains "camera" gets the camera-unavailable alert; every
      // other exception is shown as is.
      if(e.getMessage() != null && e.getMessage().contains("camera"))
        alert("Камера недоступна. Проверьте разрешения и/или закройте другие приложения, работающие с камерой");
      else
        alert(e);
    }

    // The listener removes itself on the first layout pass, so onCameraChange runs once after the
    // container has been measured. The removal method was renamed in API 16, hence the version
    // check.
    mWrapperCamera.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ViewTreeObserver obs = mWrapperCamera.getViewTreeObserver();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            obs.removeOnGlobalLayoutListener(this);
          } else {
            obs.removeGlobalOnLayoutListener(this);
          }
          onCameraChange();
        }
      });

    mCameraChange.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cycles through the camera ids. For example, with two cameras, id 1 becomes (1 + 1) % 2 =
        // 0. The id is read back from the publisher after the switch and persisted.
        int changedCameraId = (mPublisher.getCameraId() + 1) % Camera.getNumberOfCameras();
        mPublisher.switchCameraFace(changedCameraId);
        settings.cameraId = mPublisher.getCameraId();
        settings.save();
      }
    });

    mBtnPublish.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        publish();
      }
    });

    mOptionsStream.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSettings();
      }
    });

  }

  @Override
  protected void onStart() {
    super.onStart();
    initCamera();
  }

  /**
   * Does nothing before init has created the publisher, and does nothing while a camera is already
   * open. Otherwise it applies the preview and output size from settings and stores the size
   * actually chosen as a string such as "1280x720".
   */
  void initCamera() {
    if(mPublisher != null) {
      App.log("start camera");
      App.log("Current camera: " + mPublisher.getCamera());
      if (mPublisher.getCamera() == null) {
        App.log("Start camera");
        setDimension(settings.getWidthPreview(), settings.getHeightPreview());
        settings.resolution = mPublisher.getPreviewWidth() + "x" + mPublisher.getPreviewHeight();
        mPublisher.startCamera();
      }
    }
  }

  @Override
  protected void videoViewFloatingToggle() {

    super.videoViewFloatingToggle();

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWrapperStreamButtons.getLayoutParams();

    if(videoFloatingMode) {
      if(isPortrait) {
        mWrapperStreamButtons.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        params.gravity = Gravity.START;
      } else {
        mWrapperStreamButtons.setOrientation(LinearLayout.VERTICAL);
        mWrapperStreamButtons.setGravity(Gravity.CENTER);
      }
    } else {
      if(isPortrait)
        params.gravity = Gravity.BOTTOM | Gravity.END;
      mWrapperStreamButtons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      mWrapperStreamButtons.setOrientation(LinearLayout.HORIZONTAL);
    }

    mWrapperStreamButtons.setLayoutParams(params);

    //noinspection ConstantConditions
    mPublisher.startCamera();
  }

  /**
   * Without a session id, this registers a callback instead of calling the API. The callback hops
   * to the UI thread and retries only while connection is still null, so session events that
   * arrive after a successful request do not trigger another one.
   */
  private void streamRequest() {

    Api api = new Api(this);
    api.setTitle("Загрузка стрима");

    if(App.session.id.isEmpty()) {
      // no session yet: retry each time the chat reports one while no connection is held
      mWwwChat.onSession(new Event() {
        @Override
        void run() {
          StreamActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              if (connection == null) streamRequest();
            }
          });
        }
      });
    } else {
      // The returned "connection" object is kept, and publish() later reads its "uri" field.
      api.set("type", "rtmp");

      api.exec("streamerConnection", new Api.ApiResult() {
        @Override
        public void success(JSONObject data) {

          connection = data.optJSONObject("connection");

          if(connection != null) {
            // READY enables the publish button. DISCONNECT then applies the idle UI and leaves
            // state at the value publish() treats as "start".
            updateState(STATE_READY);
            updateState(STATE_DISCONNECT);
          }
          else
            alert("Ошибка получения соединения");
        }

        @Override
        public void error(String message) {
          alert("Ошибка получения сервера: " + message);
        }
      });
    }

  }

  /**
   * Both CAMERA and RECORD_AUDIO must be granted. Both branches request the same pair, and false
   * tells onCreate to defer init until the result arrives.
   */
  private boolean checkCameraPermissions() {
    int camPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

    if (camPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {
      App.log("camera permissions granted!");
      return true;
    } else {
      App.log("camera permissions NOT granted");

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

        ActivityCompat.requestPermissions(
          this,
          new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO},
          REQUEST_CAMERA
        );

      } else {

        App.log("camera request permissions");
        ActivityCompat.requestPermissions(
          this,
          new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO},
          REQUEST_CAMERA

        );

      }
      return false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    App.log("request permissions result");

    if (requestCode == REQUEST_CAMERA) {
      if (Utils.verifyPermissions(grantResults)) {
        App.log("Permission CAMERA granted");
        init();
      } else {
        App.error("Permission CAMERA deny");
        alert("Вы запретили доступ к камере и микфрофону. Зайдите в настройки => Приложения => ");
      }

    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onStartCamera() {
    // Recomputes the video view layout whenever the camera starts.
    App.log("onStartCamera");
    onCameraChange();
  }

  /**
   * Any dialog already tagged "dialog" is removed in the same transaction that shows the new one,
   * so only one options dialog exists at a time. The callbacks are attached after show(); they are
   * stored on the fragment and invoked later.
   */
  private void openSettings() {

    App.log("open settings");

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

    if (prev != null) {
      App.log("remove exists fragment");
      ft.remove(prev);
    }

    StreamOptionsFragment fragment = new StreamOptionsFragment();
    fragment.setCamera(mVideoView.getCamera());
    fragment.setSettings(settings);

    App.log("show fragment");
    fragment.show(ft, "dialog");

    fragment.setOnSave(new Event() {
      @Override
      public void run(Object o){
        // Reads the preview size from the same settings object handed to the dialog, reapplies it
        // to the publisher, then restarts the camera.
        setDimension(settings.getWidthPreview(), settings.getHeightPreview());
        mPublisher.startCamera();
      }
    });

    fragment.setOnDimensions(new Event() {
      @Override
      public void run(Object o){
        setDimension(settings.getWidthPreview(), settings.getHeightPreview());
        mPublisher.startCamera();
      }
    });

    fragment.setOnFilter(new Event() {
      @Override
      public void run(Object filter){
        // The fragment must pass a MagicFilterType here, or this cast throws outside the try
        // block.
        MagicFilterType type = (MagicFilterType)filter;
        App.log("set filter: " + type.name());
        try {
          mPublisher.switchCameraFilter(type);
        } catch (Exception e) {
          App.error(e);
        }
      }
    });

    fragment.setOnIso(new Event() {
      @Override
      public void run(Object iso) {
        Camera camera = mPublisher.getCamera();
        if(camera != null) {

          try {

            // The value is written as a raw "iso" camera parameter; for example, 400 becomes
            // "400". Failures are only logged.
            String str = String.valueOf(iso);
            Camera.Parameters parameters = camera.getParameters();
            App.log("getMaxExposureCompensation: " + parameters.getMaxExposureCompensation());

            parameters.set("iso", str);
            camera.setParameters(parameters);

          } catch (Exception e) {
            App.error(e);
          }

        }
      }
    });
  }

  /**
   * Walks the supported preview sizes in list order, keeping the latest one, and stops at the
   * first size wider than 640. For example, widths 320, 640, 1280 yield 1280. If no size is wider,
   * the last one in the list is returned. An empty list or an error leaves {0, 0}.
   */
  private int[] getResolutionAuto() {

    int resolution[] = new int[2];

    try {
      List<Camera.Size> sizes = mVideoView.getCamera().getParameters().getSupportedPreviewSizes();
      for (Camera.Size size : sizes) {
        resolution[0] = size.width;
        resolution[1] = size.height;
        if (size.width > 640)
          break;
      }
    } catch (Exception e) {
      App.error(e);
    }

    return resolution;
  }

  /**
   * The publisher may choose a different preview size from the one requested, so the output size
   * is built from the size read back. In portrait the output is swapped: a 1280x720 preview gives
   * a 720x1280 output.
   */
  void setDimension(int width, int height) {

    App.log("set preview resolution: " + width + "x" +  height);
    mPublisher.setPreviewResolution(width, height);

    int currentWidth = mPublisher.getPreviewWidth();
    int currentHeight = mPublisher.getPreviewHeight();

    App.log("new preview resolution: " + currentWidth + "x" + currentHeight);

    if (isPortrait) {
      App.log("set output resolution: " +  currentWidth + "x" + currentHeight);
      mPublisher.setOutputResolution(currentHeight, currentWidth);
    } else {
      App.log("set output resolution: " + currentHeight + "x"+ currentWidth);
      mPublisher.setOutputResolution(currentWidth, currentHeight);
    }
  }

  /**
   * Recording, publishing and the monitor are always stopped first, so every press starts from a
   * stopped pipeline. In DISCONNECT state the press starts a new stream; otherwise it only marks
   * the stream disconnected. The camera is restarted either way.
   */
  private void publish() {

    mPublisher.stopRecord();
    mPublisher.stopPublish();
    monitor.stop();

    if (state == STATE_DISCONNECT) {
      if (connection != null) {
        updateState(STATE_CONNECTING);

        String url = connection.optString("uri");

        // settings.connectionFast chooses the publisher's HD mode; otherwise smooth mode is used.
        if(settings.connectionFast)
          mPublisher.setVideoHDMode();
        else
          mPublisher.setVideoSmoothMode();

        if(!url.isEmpty()) {
          App.log("publish url: " + url);
          mPublisher.startPublish(url);
          monitor.start();
        }
        else {
          App.error("url empty");
          alert("Сервер для трансляции не получен, обновите страницу");
        }
      }
      else
        alert("Соединение для трансляции не получено, обновите страницу");
    } else {
      updateState(STATE_DISCONNECT);
    }

    mPublisher.startCamera();
  }

  private void onCameraChange() {

    // mPublisher is null before init has run, or if init threw before creating it.
    if (mPublisher == null)
      return;

    redrawVideoView();
  }

  @Override
  public float getVideoCoef() {

    float width = mPublisher.getPreviewWidth();
    float height = mPublisher.getPreviewHeight();

    if(isPortrait)
      return height/width;
    else
      return width/height;
  }

  @Override
  public View getVideoView() {
    return mVideoView;
  }

  /**
   * The options button is hidden while connecting or connected. CONNECTING pulses and dims the
   * publish button; CONNECTED shows the fps, bitrate and spinner; DISCONNECT hides them again and
   * restores the options button. INIT and READY only change whether the button is enabled.
   */
  private void updateState(int newState) {

    state = newState;
    App.log("stream state changed: " + state);

    if (state == STATE_CONNECTING || state == STATE_CONNECTED)
      mOptionsStream.setVisibility(View.GONE);

    if (state == STATE_INIT)
      mBtnPublish.setEnabled(false);

    if (state == STATE_READY)
      mBtnPublish.setEnabled(true);

    if (state == STATE_CONNECTING) {
      animPublishBtn(true);
      btnPublishOff(true);
      mBtnPublish.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.stream_btn_bg_off));
    } else if (state == STATE_CONNECTED) {

      mBtnPublish.setEnabled(true);

      animPublishBtn(false);

      mFps.setVisibility(View.VISIBLE);
      mBitrate.setVisibility(View.VISIBLE);
      imageProgressRotate.setVisibility(View.VISIBLE);
      mRorateWrapper.setVisibility(View.VISIBLE);

    } else if (state == STATE_DISCONNECT) {

      btnPublishOff(false);
      animPublishBtn(false);

      mFps.setVisibility(View.GONE);
      mBitrate.setVisibility(View.GONE);
      mOptionsStream.setVisibility(View.VISIBLE);
      imageProgressRotate.setVisibility(View.GONE);
      mRorateWrapper.setVisibility(View.GONE);

    }

  }

  /**
   * The publish button pulses while connecting.
   */
  private void animPublishBtn(boolean on) {
    if (on) {
      // Alpha falls from 1 to 0.3 over 500 ms and then reverses, so one full pulse takes one
      // second and repeats until clearAnimation.
      Animation pulse = new AlphaAnimation(1f, 0.3f);
      pulse.setDuration(500);
      pulse.setRepeatMode(Animation.REVERSE);
      pulse.setRepeatCount(Animation.INFINITE);
      mBtnPublish.startAnimation(pulse);
    } else {
      mBtnPublish.clearAnimation();
    }
  }

  /**
   * true applies the "off" tint; false applies the normal tint.
   */
  private void btnPublishOff(boolean val) {
    if(val)
      mBtnPublish.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.stream_btn_bg_off));
    else
      mBtnPublish.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.stream_btn_bg));
  }

  /**
   * Shared by every encoder, RTMP and record error callback. It stops publishing and recording and
   * shows the error message. A failure during this cleanup is only logged.
   */
  private void handleException(Exception e) {
    try {
      mPublisher.stopPublish();
      mPublisher.stopRecord();
      App.error(e);
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    } catch (Exception e1) {
      App.error(e1);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * The camera is released while the screen is away; onStart opens it again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    mVideoView.stopCamera();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    // mPublisher and monitor stay null when permissions were never granted.
    if (mPublisher != null) {
      // Safe to call on monitor here because init creates it before mPublisher.
      monitor.stop();
      try {
        mPublisher.stopPublish();
        mPublisher.stopRecord();
      } catch (Exception e) {
        App.error(e);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onNetworkWeak() {
  }

  @Override
  public void onNetworkResume() {
    Toast.makeText(getApplicationContext(), "Network resume", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
    handleException(e);
  }

  @Override
  public void onRtmpConnecting(String msg) {
    updateState(STATE_CONNECTING);
  }

  @Override
  public void onRtmpConnected(String msg) {
    updateState(STATE_CONNECTED);
    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRtmpStopped() {
    App.log("onRtmpStopped");
    Toast.makeText(getApplicationContext(), "Stopped", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRtmpDisconnected() {
    App.log("onRtmpDisconnected");
    updateState(STATE_DISCONNECT);
    Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
  }

  /**
   * Every video packet refreshes the video timestamp the monitor checks and advances the spinner
   * by one degree.
   */
  @Override
  public void onRtmpVideoStreaming() {
    monitor.updateVideo();
  }

  @Override
  public void onRtmpAudioStreaming() {
    monitor.updateAudio();
  }

  @Override
  public void onRtmpVideoFpsChanged(double fps) {
    // The fps is truncated, not rounded: 15.9 becomes 15.
    monitor.updateFPS((int) fps);
  }

  @Override
  public void onRtmpVideoBitrateChanged(double bitrate) {
    monitor.updateBitrateVideo(bitrate);
  }

  @Override
  public void onRtmpAudioBitrateChanged(double bitrate) {

    monitor.updateBitrateAudio(bitrate);
  }

  @Override
  public void onRtmpSocketException(SocketException e) {
    handleException(e);
  }

  @Override
  public void onRtmpIOException(IOException e) {
    handleException(e);
  }

  @Override
  public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
    handleException(e);
  }

  @Override
  public void onRtmpIllegalStateException(IllegalStateException e) {
    handleException(e);
  }

  @Override
  public void onRecordPause() {
    Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRecordResume() {
    Toast.makeText(getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRecordStarted(String msg) {
    Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRecordFinished(String msg) {
    Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRecordIOException(IOException e) {
    handleException(e);
  }

  @Override
  public void onRecordIllegalArgumentException(IllegalArgumentException e) {
    handleException(e);
  }


  /**
   * Owns the stream statistics overlay. Packet callbacks stamp times and turn text white, and a
   * one-second timer turns a bitrate red when its stamp is stale or missing.
   */
  private class Monitor {

    Timer timer;
    int interval = 500;
    int rotate = 0;
    double bitrateVideo = 0d;
    double bitrateAudio = 0d;
    Date updateVideoTime = null;
    Date updateAudioTime = null;
    /**
     * Milliseconds without a packet after which that bitrate turns red.
     */
    int   diff_bitrate = 5000;

    /**
     * Resets the text and greys the spinner. Clearing both timestamps makes both bitrates turn red
     * on the first tick until packets arrive. The timer fires immediately and then every 1000 ms,
     * posting each check to the UI thread.
     */
    public void start() {

      mBitrateVideo.setText("0");
      mBitrateAudio.setText("0");
      mFps.setText("0");
      imageProgressRotate.setColorFilter(Color.rgb(185, 182, 182));

      updateVideoTime = null;
      updateAudioTime = null;

      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          StreamActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Date now = new Date();

              // -1 means "no packet since start" and is treated the same as a stale packet. For
              // example, an audio packet 6000 ms ago is at least 5000 ms old, so the audio bitrate
              // turns red.
              long diff_audio = -1;
              long diff_video = -1;

              if(updateAudioTime != null)
                diff_audio = now.getTime() - updateAudioTime.getTime();

              if(updateVideoTime != null)
                diff_video = now.getTime() - updateVideoTime.getTime();

              App.log("diff_video: " + diff_video);
              App.log("diff_audio: " + diff_audio);

              if(diff_audio >= diff_bitrate || diff_audio == -1)
                setWarningVideoAudio(mBitrateAudio, true);

              if(diff_video >= diff_bitrate || diff_video == -1)
                setWarningVideoAudio(mBitrateVideo, true);
            }
          });
        }
      }, 0, 1000);
    }

    /**
     * The timer is nulled so the next start creates a fresh one. Calling stop before start, or
     * twice, does nothing.
     */
    public void stop() {
      if(timer != null) {
        timer.cancel();
        timer = null;
      }
    }

    private void setWarningVideoAudio(TextView view, boolean error) {
      if(error)
        view.setTextColor(Color.RED);
      else
        view.setTextColor(Color.WHITE);
    }

    /**
     * The timer only ever sets red; this callback is the only place the audio text goes back to
     * white.
     */
    public void updateAudio() {
      updateAudioTime = new Date();
      setWarningVideoAudio(mBitrateAudio, false);
      rotate();
    }

    public void updateVideo() {
      setWarningVideoAudio(mBitrateVideo, false);
      updateVideoTime = new Date();
      rotate();
    }

    public void updateBitrateAudio(double bitrate) {
      bitrateAudio = bitrate;
      updateBitrate();
    }

    public void updateBitrateVideo(double bitrate) {
      bitrateVideo = bitrate;
      updateBitrate();
    }

    /**
     * Shows each bitrate divided by 1024 and rounded up. For example, 130000 gives 126.95, which
     * displays as 127.
     */
    public void updateBitrate() {

      int lastBitrateAudio = (int) Math.ceil(bitrateAudio / 1024);
      int lastBitrateVideo = (int) Math.ceil(bitrateVideo / 1024);

      mBitrateVideo.setText(String.valueOf(lastBitrateVideo));
      mBitrateAudio.setText(String.valueOf(lastBitrateAudio));

    }

    /**
     * One degree per audio or video packet, so the spin speed follows the packet rate.
     */
    public void rotate() {
      rotate += 1;
      imageProgressRotate.setRotation(rotate);
    }

    /**
     * Above 15 fps the spinner is green, 11 to 15 is yellow, and 10 or below is red. For example,
     * exactly 15 fps shows yellow.
     */
    public void updateFPS(int fps) {
      if(fps > 15)
        imageProgressRotate.setColorFilter(Color.rgb(20, 252, 36));
      else if(fps > 10)
        imageProgressRotate.setColorFilter(Color.rgb(228, 255, 0));
      else
        imageProgressRotate.setColorFilter(Color.rgb(255, 0, 0));

      mFps.setText(String.valueOf(fps));
    }
  }

}
