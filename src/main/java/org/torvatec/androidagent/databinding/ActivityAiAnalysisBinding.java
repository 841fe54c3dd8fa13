/*
 * Binds the analysis screen's layout to typed view references. The static inflate overloads build
 * the tree from R.layout.activity_ai_analysis and hand its root to bind. bind looks up eleven
 * child views by id and, only when every one is found, passes them into the private constructor
 * along with the root cast to ScrollView. The resulting object holds those views as final fields
 * for the caller to read and keeps no other state.
 */
package org.torvatec.androidagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.torvatec.androidagent.R;

public final class ActivityAiAnalysisBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot. It is typed ScrollView because bind
   * casts the root view to that class before construction.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView analysisResultText;

  @NonNull
  public final TextView analysisStatusText;

  @NonNull
  public final EditText apiHostInput;

  @NonNull
  public final EditText apiPasswordInput;

  @NonNull
  public final EditText apiPortInput;

  @NonNull
  public final EditText apiUsernameInput;

  @NonNull
  public final EditText claudeApiKeyInput;

  @NonNull
  public final EditText claudeModelInput;

  @NonNull
  public final Button fetchAndAnalyzeButton;

  @NonNull
  public final EditText logFetchLimitInput;

  @NonNull
  public final TextView rawLogsText;

  /**
   * Arguments are positional and ten of them share the types TextView or EditText. Two same-typed
   * arguments passed in swapped order would still compile but wire each field to the other widget,
   * so this parameter list must stay in step with the call at the end of bind.
   */
  private ActivityAiAnalysisBinding(@NonNull ScrollView rootView,
      @NonNull TextView analysisResultText, @NonNull TextView analysisStatusText,
      @NonNull EditText apiHostInput, @NonNull EditText apiPasswordInput,
      @NonNull EditText apiPortInput, @NonNull EditText apiUsernameInput,
      @NonNull EditText claudeApiKeyInput, @NonNull EditText claudeModelInput,
      @NonNull Button fetchAndAnalyzeButton, @NonNull EditText logFetchLimitInput,
      @NonNull TextView rawLogsText) {
    this.rootView = rootView;
    this.analysisResultText = analysisResultText;
    this.analysisStatusText = analysisStatusText;
    this.apiHostInput = apiHostInput;
    this.apiPasswordInput = apiPasswordInput;
    this.apiPortInput = apiPortInput;
    this.apiUsernameInput = apiUsernameInput;
    this.claudeApiKeyInput = claudeApiKeyInput;
    this.claudeModelInput = claudeModelInput;
    this.fetchAndAnalyzeButton = fetchAndAnalyzeButton;
    this.logFetchLimitInput = logFetchLimitInput;
    this.rawLogsText = rawLogsText;
  }

  /**
   * Narrows the View return type of the ViewBinding interface to ScrollView, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container until the caller places it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than the
    // parent; a given parent only supplies layout parameters. Passing attachToParent as true with
    // a null parent throws NullPointerException on addView.
    View root = inflater.inflate(R.layout.activity_ai_analysis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiAnalysisBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // id is assigned before each lookup, so when a break leaves the block it still holds the id
      // of the view that was not found.
      id = R.id.analysisResultText;
      TextView analysisResultText = ViewBindings.findChildViewById(rootView, id);
      if (analysisResultText == null) {
        break missingId;
      }

      id = R.id.analysisStatusText;
      TextView analysisStatusText = ViewBindings.findChildViewById(rootView, id);
      if (analysisStatusText == null) {
        break missingId;
      }

      id = R.id.apiHostInput;
      EditText apiHostInput = ViewBindings.findChildViewById(rootView, id);
      if (apiHostInput == null) {
        break missingId;
      }

      id = R.id.apiPasswordInput;
      EditText apiPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (apiPasswordInput == null) {
        break missingId;
      }

      id = R.id.apiPortInput;
      EditText apiPortInput = ViewBindings.findChildViewById(rootView, id);
      if (apiPortInput == null) {
        break missingId;
      }

      id = R.id.apiUsernameInput;
      EditText apiUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (apiUsernameInput == null) {
        break missingId;
      }

      id = R.id.claudeApiKeyInput;
      EditText claudeApiKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (claudeApiKeyInput == null) {
        break missingId;
      }

      id = R.id.claudeModelInput;
      EditText claudeModelInput = ViewBindings.findChildViewById(rootView, id);
      if (claudeModelInput == null) {
        break missingId;
      }

      id = R.id.fetchAndAnalyzeButton;
      Button fetchAndAnalyzeButton = ViewBindings.findChildViewById(rootView, id);
      if (fetchAndAnalyzeButton == null) {
        break missingId;
      }

      id = R.id.logFetchLimitInput;
      EditText logFetchLimitInput = ViewBindings.findChildViewById(rootView, id);
      if (logFetchLimitInput == null) {
        break missingId;
      }

      id = R.id.rawLogsText;
      TextView rawLogsText = ViewBindings.findChildViewById(rootView, id);
      if (rawLogsText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed. The cast throws ClassCastException if the
      // layout's root element is not a ScrollView.
      return new ActivityAiAnalysisBinding((ScrollView) rootView, analysisResultText,
          analysisStatusText, apiHostInput, apiPasswordInput, apiPortInput, apiUsernameInput,
          claudeApiKeyInput, claudeModelInput, fetchAndAnalyzeButton, logFetchLimitInput,
          rawLogsText);
    }
    // getResourceName turns the numeric id into its package:type/entry form. If rawLogsText is
    // missing, for example, the message ends in id/rawLogsText instead of showing a raw number. No
    // partial binding is ever returned, since every field is declared @NonNull.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
