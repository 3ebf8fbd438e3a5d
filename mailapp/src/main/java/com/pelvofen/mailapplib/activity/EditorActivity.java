/*
 * Rich-text editor screen. It loads HTML from the "text" extra through AppUtils.fromHtml and keeps
 * the "id" extra. The save menu item returns the edited text, converted back to HTML, with the
 * same id as RESULT_OK. The up button just finishes, so the caller receives the default
 * RESULT_CANCELED and no data.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.commonsware.cwac.richedit.RichEditText;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;

public class EditorActivity extends androidx.appcompat.app.AppCompatActivity {
  private RichEditText editor = null;
  private String recordId;

  private void closeEditor() {
    finish();
  }

  /**
   * The returned "id" is whatever was passed in, or null if the caller gave none, so the caller
   * can match the text to its record.
   */
  private void saveAndReturn() {
    Intent result = new Intent();
    result.putExtra("text", AppUtils.toHtml(editor.getText()));
    result.putExtra("id", recordId);
    setResult(RESULT_OK, result);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView adds content, or the request throws.
    requestWindowFeature(Window.FEATURE_ACTION_BAR);
    setContentView(LayoutIds.editor);
    editor = findViewById(IdIds.editor);
    // Turns on the editor's formatting action modes for text selections.
    editor.enableActionModes(true);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // If "text" is absent, the editor is given the conversion of ""; if it is present but null,
      // the editor is left as inflated.
      String text = "";
      if (extras.containsKey("text")) {
        text = extras.getString("text");
      }
      if (text != null) {
        editor.setText(AppUtils.fromHtml(text));
      }
      if (extras.containsKey("id")) {
        recordId = extras.getString("id");
      }
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getString(StringIds.editor));
    // Opens the soft keyboard as soon as the editor is shown.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The base menu is built first, and then the editor's own menu items are added to it.
    super.onCreateOptionsMenu(menu);
    inflater.inflate(ResourceIds.activity_editor, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      closeEditor();
      return true;
    } else if (id == IdIds.menu_save) {
      saveAndReturn();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
