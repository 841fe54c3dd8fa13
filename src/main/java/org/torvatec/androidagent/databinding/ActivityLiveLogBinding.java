/*
 * Binds the live-log screen's layout to typed references for its two buttons, its empty-state text
 * and its RecyclerView. inflate builds the tree from R.layout.activity_live_log and passes the
 * root to bind. bind finds the four children by id and only then builds the binding, with the root
 * cast to LinearLayout. A missing child aborts with an exception that names its id.
 */
package org.torvatec.androidagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.torvatec.androidagent.R;

public final class ActivityLiveLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button autoScrollToggleButton;

  @NonNull
  public final Button clearLiveLogButton;

  @NonNull
  public final TextView liveLogEmptyText;

  @NonNull
  public final RecyclerView liveLogRecyclerView;

  /**
   * Button is the only repeated parameter type, so swapping autoScrollToggleButton and
   * clearLiveLogButton in the call from bind would compile yet wire each field to the other
   * button.
   */
  private ActivityLiveLogBinding(@NonNull LinearLayout rootView,
      @NonNull Button autoScrollToggleButton, @NonNull Button clearLiveLogButton,
      @NonNull TextView liveLogEmptyText, @NonNull RecyclerView liveLogRecyclerView) {
    this.rootView = rootView;
    this.autoScrollToggleButton = autoScrollToggleButton;
    this.clearLiveLogButton = clearLiveLogButton;
    this.liveLogEmptyText = liveLogEmptyText;
    this.liveLogRecyclerView = liveLogRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root stored at construction, typed as LinearLayout to match the cast in bind.
    return rootView;
  }

  @NonNull
  public static ActivityLiveLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and inflate still returns the layout's
    // root. Attaching is done by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_live_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveLogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // Lookups run in field order, so if several views are absent, autoScrollToggleButton is
      // checked and reported before the others.
      id = R.id.autoScrollToggleButton;
      Button autoScrollToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (autoScrollToggleButton == null) {
        break missingId;
      }

      id = R.id.clearLiveLogButton;
      Button clearLiveLogButton = ViewBindings.findChildViewById(rootView, id);
      if (clearLiveLogButton == null) {
        break missingId;
      }

      id = R.id.liveLogEmptyText;
      TextView liveLogEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (liveLogEmptyText == null) {
        break missingId;
      }

      id = R.id.liveLogRecyclerView;
      RecyclerView liveLogRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (liveLogRecyclerView == null) {
        break missingId;
      }

      // Reached only after all four lookups pass. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new ActivityLiveLogBinding((LinearLayout) rootView, autoScrollToggleButton,
          clearLiveLogButton, liveLogEmptyText, liveLogRecyclerView);
    }
    // id still holds the last id tried. If only the RecyclerView is absent, for example, it is
    // R.id.liveLogRecyclerView, and getResourceName renders it as a readable name ending in
    // id/liveLogRecyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
