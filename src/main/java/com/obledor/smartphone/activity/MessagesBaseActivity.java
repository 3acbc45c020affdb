/*
 * Base for message list screens. onCreate calls the hooks loadLayout and loadMessages, builds the
 * adapter, starts one remote refresh and registers the list for context menus. Subclasses supply
 * messagesAdapter, loadMessages, refreshMessages and loadLayout, which do nothing here. A listener
 * added in onResume and removed in onPause rebuilds the list when a remote refresh finishes or
 * fails. Result code 701, sent by onHome and passed on by onActivityResult, closes each activity
 * in a chain started for result.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.Message;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.MessagingListener;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Sender;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;

public class MessagesBaseActivity extends BaseListActivity {

  /**
   * The menu ids start at Menu.FIRST, so none of them equals Menu.NONE (0).
   */
  public static final int MENU_REFRESH = Menu.FIRST;
  public static final int MENU_OPTIONS = Menu.FIRST + 1;
  public static final int MENU_DELETE_ITEM = Menu.FIRST + 2;
  public static final int MENU_DELETE_ALL = Menu.FIRST + 3;

  private ArrayAdapter<?> mListAdapter = null;

  /**
   * Holds the messages that setOurListAdapter copies into each new adapter.
   */
  protected ArrayList<Message> mMessages;
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // A subclass returns false from loadLayout to stop all further setup.
    if (!loadLayout()) {
      return;
    }

    loadMessages();
    setOurListAdapter();
    refreshDBOnCreate();
    registerForContextMenu(getListView());
  }

  public void refreshDBOnCreate() {
    refreshDB(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    MessagingController.getInstance(getApplication()).addListener(mListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    MessagingController.getInstance(getApplication()).removeListener(mListener);
  }

  /**
   * A refresh started by the user lets the server decide how far back to go; otherwise it asks
   * only for messages since the last refresh. A one-off listener updates the UI when the refresh
   * finishes, and any exception from that update is swallowed.
   */
  void refreshDB(boolean fromUser) {
    MessagingController.getInstance(getApplication()).refreshMessagesRemote(
      fromUser ? MessagingController.REFRESH_SINCE_SERVER_DECIDES
      : MessagingController.REFRESH_SINCE_LAST, new MessagingListener() {
      @Override
      public void refreshRemoteMessagesFinished() {
        try {
          refreshUI();
        } catch (Exception e) {

        }
      }
    });
  }

  public boolean isLoadingMessages() {
    return MessagingController.getInstance(getApplication())
      .isRefreshingMessages();
  }

  /**
   * Callable from any thread; it posts to the UI thread and rebuilds the adapter only when
   * refreshMessages reports a change. forceRefreshUI differs only in passing true.
   */
  void refreshUI() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (refreshMessages(false)) {
          setOurListAdapter();
        }
      }
    });
  }

  void forceRefreshUI() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (refreshMessages(true)) {
          setOurListAdapter();
        }
      }
    });
  }

  public void checkRead(Sender sender, Message message) {
    if (!message.getWasRead()) {
      message.setWasRead();
      sender.updateMessage(message);

      Utility.clearNotificationBar(this);
    }
  }

  /**
   * Added and removed with the activity's resume and pause, so a paused screen gets no refresh
   * callbacks.
   */
  MessagingListener mListener = new MessagingListener() {
    @Override
    public void refreshRemoteMessagesFinished() {
      refreshUI();
    }
    @Override
    public void refreshRemoteMessagesFailed() {
      refreshUI();
    }
  };

  /**
   * The adapter gets clones, so its list is separate from mMessages. Setting a new adapter resets
   * the scroll, so the first visible position is saved beforehand and scrolled back to afterwards.
   */
  void setOurListAdapter() {
    ArrayList<Message> setCopy = new ArrayList<Message>();
    for (Message m : mMessages) {
      setCopy.add(m.clone());
    }
    int index = getListView().getFirstVisiblePosition();
    mListAdapter = messagesAdapter(setCopy);
    setListAdapter(mListAdapter);
    mListAdapter.notifyDataSetChanged();
    getListView().smoothScrollToPosition(index);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Standard menu items
   *
   * @param menu
   */
  public void standardCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
    menu.add(0, MENU_OPTIONS, 0, R.string.menu_options);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (item.getItemId() == R.id.refresh || item.getItemId() == MENU_REFRESH) {
      refreshDB(true);
      return true;
    }

    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      default:
    }

    return super.onContextItemSelected(item);
  }

  /**
   * A touch counts as a click when it is released within 400 ms and has moved at most 1 pixel on
   * each axis. For example, down at (100,50) and up 300 ms later at (101,50) is a click, but the
   * same release after 500 ms is not. onTouch returns false, so the WebView still handles every
   * event.
   */
  public class OnWebViewTouchListenerBase implements View.OnTouchListener {

    private float downX;
    private float downY;
    private long lastDown = 0;

    OnWebViewTouchListenerBase() {}

    public void onClick(View v) {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        downX = event.getX();
        downY = event.getY();
        lastDown = System.currentTimeMillis();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        // a short touch that hardly moved counts as a click
        if (System.currentTimeMillis() - lastDown < 400) {
          if (Math.abs(event.getX() - downX) <= 1 && Math.abs(event.getY() - downY) <= 1) {
            onClick(v);
          }
        }
      }
      return false;
    }
  }

  /**
   * Thin adapter that passes time and WebView formatting on to Utility for subclass rows.
   */
  public class MessagesAdapter extends ArrayAdapter<Message> {
    public ArrayList<Message> items;

    public MessagesAdapter(Context context, int textViewResourceId, ArrayList<Message> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    public void setTimeText(TextView tv, long time, boolean relative) {
      Utility.setTimeText(tv, time, relative);
    }

    public void setWebViewText(Context ctx, WebView webView, String text, boolean isRTL, View.OnTouchListener webViewOnTouchListener) {
      Utility.setWebViewText(ctx, webView, text, isRTL, webViewOnTouchListener);
    }
  }

  public ArrayAdapter<?> messagesAdapter(ArrayList<Message> items) {
    return null;
  }

  public boolean loadLayout() {
    return true;
  }
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
  }

  public void loadMessages() {

  }

  public boolean refreshMessages(boolean force) {
    return false;
  }

  /**
   * Result 701 makes each parent that started this activity for result close as well, unwinding
   * back toward the home screen.
   */
  public void onHome() {
    setResult(701);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Passes 701 on up the chain and closes this screen; other results are ignored.
    if (resultCode == 701) {
      setResult(701);
      finish();
    }
  }
}
