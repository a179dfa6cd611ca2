package com.sellelio.camera.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellelio.camera.R;

public final class ActivityGalleryBinding implements ViewBinding {
  /**
   * Holds the view given to bind, cast to ConstraintLayout; getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnGalleryBack;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPreviewClose;

  @NonNull
  public final ImageButton btnPreviewDelete;

  @NonNull
  public final ImageButton btnPreviewUpload;

  @NonNull
  public final LinearLayout galleryHeader;

  @NonNull
  public final ImageView photoView;

  @NonNull
  public final LinearLayout previewPanel;

  @NonNull
  public final ProgressBar previewProgress;

  @NonNull
  public final RecyclerView rvGallery;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvGalleryCount;

  @NonNull
  public final TextView tvGalleryEmpty;

  @NonNull
  public final TextView tvPlayTime;

  @NonNull
  public final TextView tvPreviewTitle;

  /**
   * Private, so bind is the only caller, and it passes each argument only after checking it for
   * null.
   */
  private ActivityGalleryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnGalleryBack, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPreviewClose, @NonNull ImageButton btnPreviewDelete,
      @NonNull ImageButton btnPreviewUpload, @NonNull LinearLayout galleryHeader,
      @NonNull ImageView photoView, @NonNull LinearLayout previewPanel,
      @NonNull ProgressBar previewProgress, @NonNull RecyclerView rvGallery,
      @NonNull SeekBar seekBar, @NonNull SurfaceView surfaceView, @NonNull TextView tvGalleryCount,
      @NonNull TextView tvGalleryEmpty, @NonNull TextView tvPlayTime,
      @NonNull TextView tvPreviewTitle) {
    this.rootView = rootView;
    this.btnGalleryBack = btnGalleryBack;
    this.btnPlayPause = btnPlayPause;
    this.btnPreviewClose = btnPreviewClose;
    this.btnPreviewDelete = btnPreviewDelete;
    this.btnPreviewUpload = btnPreviewUpload;
    this.galleryHeader = galleryHeader;
    this.photoView = photoView;
    this.previewPanel = previewPanel;
    this.previewProgress = previewProgress;
    this.rvGallery = rvGallery;
    this.seekBar = seekBar;
    this.surfaceView = surfaceView;
    this.tvGalleryCount = tvGalleryCount;
    this.tvGalleryEmpty = tvGalleryEmpty;
    this.tvPlayTime = tvPlayTime;
    this.tvPreviewTitle = tvPreviewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not turned into layout
    // parameters, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater returns the layout root itself rather than parent, which is what
    // bind expects; parent, if given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    // Attaching happens separately after inflation; a true flag with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out to the error below with its id.
    int id;
    // Each failed lookup jumps past the return while id still holds the id that failed; the label
    // and the later String share a name but live in separate Java namespaces.
    missingId: {
      // Lookups run in field order, so if both photoView and seekBar are absent, the error names
      // photoView because it is reached first.
      id = R.id.btnGalleryBack;
      // The generic lookup takes its type from the assignment, so a view with this id that is not
      // an ImageButton throws ClassCastException here rather than yielding null.
      ImageButton btnGalleryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGalleryBack == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPreviewClose;
      ImageButton btnPreviewClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewClose == null) {
        break missingId;
      }

      id = R.id.btnPreviewDelete;
      ImageButton btnPreviewDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewDelete == null) {
        break missingId;
      }

      id = R.id.btnPreviewUpload;
      ImageButton btnPreviewUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewUpload == null) {
        break missingId;
      }

      id = R.id.galleryHeader;
      LinearLayout galleryHeader = ViewBindings.findChildViewById(rootView, id);
      if (galleryHeader == null) {
        break missingId;
      }

      id = R.id.photoView;
      ImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.previewPanel;
      LinearLayout previewPanel = ViewBindings.findChildViewById(rootView, id);
      if (previewPanel == null) {
        break missingId;
      }

      id = R.id.previewProgress;
      ProgressBar previewProgress = ViewBindings.findChildViewById(rootView, id);
      if (previewProgress == null) {
        break missingId;
      }

      id = R.id.rvGallery;
      // A view with this id of any class other than RecyclerView fails the same way with
      // ClassCastException, not with the missing-view error.
      RecyclerView rvGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvGallery == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tvGalleryCount;
      TextView tvGalleryCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGalleryCount == null) {
        break missingId;
      }

      id = R.id.tvGalleryEmpty;
      TextView tvGalleryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvGalleryEmpty == null) {
        break missingId;
      }

      id = R.id.tvPlayTime;
      TextView tvPlayTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayTime == null) {
        break missingId;
      }

      id = R.id.tvPreviewTitle;
      TextView tvPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewTitle == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found a view; the ConstraintLayout cast still throws
      // ClassCastException if the root is another type.
      return new ActivityGalleryBinding((ConstraintLayout) rootView, btnGalleryBack, btnPlayPause,
          btnPreviewClose, btnPreviewDelete, btnPreviewUpload, galleryHeader, photoView,
          previewPanel, previewProgress, rvGallery, seekBar, surfaceView, tvGalleryCount,
          tvGalleryEmpty, tvPlayTime, tvPreviewTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message; it
    // throws Resources.NotFoundException instead if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
