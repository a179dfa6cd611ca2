package com.sellelio.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sellelio.camera.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the view given to bind, cast to ConstraintLayout; getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomBlock;

  @NonNull
  public final MaterialButton btnGallery;

  @NonNull
  public final MaterialButton btnLog;

  @NonNull
  public final MaterialButton btnRecord;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final MaterialButton btnSnap;

  @NonNull
  public final MaterialButton btnSos;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final PreviewView cameraPreview;

  /**
   * Typed as plain View, so any view class carrying this id binds without a type failure.
   */
  @NonNull
  public final View recDot;

  @NonNull
  public final LinearLayout topHeader;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvButtonHint;

  @NonNull
  public final TextView tvCamId;

  @NonNull
  public final TextView tvGps;

  @NonNull
  public final TextView tvHeartbeat;

  @NonNull
  public final TextView tvPolicy;

  @NonNull
  public final TextView tvSignal;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStorage;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvUpload;

  /**
   * Private, so bind is the only caller, and it passes each argument only after a successful
   * lookup.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomBlock, @NonNull MaterialButton btnGallery,
      @NonNull MaterialButton btnLog, @NonNull MaterialButton btnRecord,
      @NonNull ImageButton btnSettings, @NonNull MaterialButton btnSnap,
      @NonNull MaterialButton btnSos, @NonNull ImageButton btnSwitchCamera,
      @NonNull PreviewView cameraPreview, @NonNull View recDot, @NonNull LinearLayout topHeader,
      @NonNull TextView tvBattery, @NonNull TextView tvButtonHint, @NonNull TextView tvCamId,
      @NonNull TextView tvGps, @NonNull TextView tvHeartbeat, @NonNull TextView tvPolicy,
      @NonNull TextView tvSignal, @NonNull TextView tvStatus, @NonNull TextView tvStorage,
      @NonNull TextView tvTimer, @NonNull TextView tvUpload) {
    this.rootView = rootView;
    this.bottomBlock = bottomBlock;
    this.btnGallery = btnGallery;
    this.btnLog = btnLog;
    this.btnRecord = btnRecord;
    this.btnSettings = btnSettings;
    this.btnSnap = btnSnap;
    this.btnSos = btnSos;
    this.btnSwitchCamera = btnSwitchCamera;
    this.cameraPreview = cameraPreview;
    this.recDot = recDot;
    this.topHeader = topHeader;
    this.tvBattery = tvBattery;
    this.tvButtonHint = tvButtonHint;
    this.tvCamId = tvCamId;
    this.tvGps = tvGps;
    this.tvHeartbeat = tvHeartbeat;
    this.tvPolicy = tvPolicy;
    this.tvSignal = tvSignal;
    this.tvStatus = tvStatus;
    this.tvStorage = tvStorage;
    this.tvTimer = tvTimer;
    this.tvUpload = tvUpload;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root's layout_ attributes are not turned into
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater returns the layout root itself rather than parent, so bind receives
    // the ConstraintLayout; parent, if given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding happens after inflation; a true flag with a null parent throws NullPointerException
    // at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out to the error below with its id.
    int id;
    // A failed lookup jumps past the return with id still set to the id that failed; the label and
    // the later String share a name but live in separate Java namespaces.
    missingId: {
      // Checks follow field order, so if btnRecord and tvTimer are both absent, the error names
      // btnRecord, the earlier of the two.
      id = R.id.bottomBlock;
      LinearLayout bottomBlock = ViewBindings.findChildViewById(rootView, id);
      if (bottomBlock == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      // The lookup's type comes from the assignment, so a view with this id that is not a
      // MaterialButton throws ClassCastException here rather than the missing-view error.
      MaterialButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnLog;
      MaterialButton btnLog = ViewBindings.findChildViewById(rootView, id);
      if (btnLog == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSnap;
      MaterialButton btnSnap = ViewBindings.findChildViewById(rootView, id);
      if (btnSnap == null) {
        break missingId;
      }

      id = R.id.btnSos;
      MaterialButton btnSos = ViewBindings.findChildViewById(rootView, id);
      if (btnSos == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      // The same type rule applies: a view found under this id must be a CameraX PreviewView.
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.recDot;
      // With View as the target type, only absence can fail this lookup.
      View recDot = ViewBindings.findChildViewById(rootView, id);
      if (recDot == null) {
        break missingId;
      }

      id = R.id.topHeader;
      LinearLayout topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvButtonHint;
      TextView tvButtonHint = ViewBindings.findChildViewById(rootView, id);
      if (tvButtonHint == null) {
        break missingId;
      }

      id = R.id.tvCamId;
      TextView tvCamId = ViewBindings.findChildViewById(rootView, id);
      if (tvCamId == null) {
        break missingId;
      }

      id = R.id.tvGps;
      TextView tvGps = ViewBindings.findChildViewById(rootView, id);
      if (tvGps == null) {
        break missingId;
      }

      id = R.id.tvHeartbeat;
      TextView tvHeartbeat = ViewBindings.findChildViewById(rootView, id);
      if (tvHeartbeat == null) {
        break missingId;
      }

      id = R.id.tvPolicy;
      TextView tvPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicy == null) {
        break missingId;
      }

      id = R.id.tvSignal;
      TextView tvSignal = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStorage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvUpload;
      TextView tvUpload = ViewBindings.findChildViewById(rootView, id);
      if (tvUpload == null) {
        break missingId;
      }

      // Reached only when all twenty-two views were found; the ConstraintLayout cast still throws
      // ClassCastException if the root is another type.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomBlock, btnGallery, btnLog,
          btnRecord, btnSettings, btnSnap, btnSos, btnSwitchCamera, cameraPreview, recDot,
          topHeader, tvBattery, tvButtonHint, tvCamId, tvGps, tvHeartbeat, tvPolicy, tvSignal,
          tvStatus, tvStorage, tvTimer, tvUpload);
    }
    // getResourceName maps the numeric id to its package:type/entry name for the message, so a
    // missing tvUpload yields the fixed prefix followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
