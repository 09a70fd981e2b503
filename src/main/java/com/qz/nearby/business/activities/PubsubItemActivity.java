/*
 * Shows one post by hosting a PubsubItemFragment in R.id.pubsub_item_container, with a comment bar
 * below it. The fragment calls back through OnPubsubItemListener: onCommentClick focuses the
 * comment field, onReplyComment prefills it, and onSendComment enables or disables the send button
 * by sending phase. Menu items and list-dialog clicks are passed on to the fragment. mFragment is
 * set in onCreate, and every callback and menu item depends on it.
 */
package com.qz.nearby.business.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ListDialogFragment;
import com.qz.nearby.business.fragments.PubsubItemFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

/**
 * One post ("pubsub_server_id") with its comments, in a PubsubItemFragment, and the bar to write
 * a comment. The menu shares or refreshes the post.
 */
public class PubsubItemActivity extends ToolbarActivity implements PubsubItemFragment.OnPubsubItemListener,
        ListDialogFragment.OnDialogItemClickListener {
    private static final String TAG = LogUtils.makeLogTag(PubsubItemActivity.class);
    private static final String FRAGMENT_TAG = "pubsub_item";

    private PubsubItemFragment mFragment;
    private EditText mCommentEdit;
    private View mSendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pubsub_item);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // When the extra is missing this is -1, and it is passed unchanged to the fragment.
        long serverId = getIntent().getLongExtra("pubsub_server_id", -1L);
        boolean autoRefresh = getIntent().getBooleanExtra("auto_refresh", true);
        // The fragment is looked up by tag first, so after a recreation such as a rotation the
        // restored fragment is reused instead of a second one being added.
        mFragment = (PubsubItemFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = PubsubItemFragment.newInstance(serverId, autoRefresh);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pubsub_item_container, mFragment, FRAGMENT_TAG).commit();
        }

        mCommentEdit = (EditText) findViewById(R.id.comment_edit);
        mSendView = findViewById(R.id.comment_send);
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user is not logged in, this opens LoginActivity and sends nothing; the
                // typed text stays in the field.
                if (!Utils.isLogin(PubsubItemActivity.this)) {
                    startActivity(new Intent(PubsubItemActivity.this, LoginActivity.class));
                    return;
                }
                // The field is not cleared here; it is cleared only when onSendComment reports
                // COMMENT_SEND_OK.
                mFragment.sendComment(Utils.getText(mCommentEdit));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pubsub_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            mFragment.share();
            return true;
        } else if (item.getItemId() == R.id.menu_item_refresh) {
            mFragment.onRefresh();
            return true;
        }
        // Other items go to ToolbarActivity, which finishes the activity on home/up.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCommentClick() {
        mCommentEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onSendComment(int phase) {
        LogUtils.LOGD(TAG, "onSendComment() : " + phase);
        // The button stays disabled while sending, so it cannot start a second send. On any phase
        // other than sending or OK, such as a failure, it is enabled again and the text is kept
        // for a retry.
        if (phase == PubsubItemFragment.COMMENT_SENDING) {
            mSendView.setEnabled(false);
        } else if (phase == PubsubItemFragment.COMMENT_SEND_OK) {
            mCommentEdit.setText("");
            mSendView.setEnabled(true);
        } else {
            mSendView.setEnabled(true);
        }
    }

    @Override
    public void onReplyComment(String displayName) {
        // This replaces whatever was typed with the reply prefix. The cursor is then moved to the
        // end so typing continues after the name.
        mCommentEdit.setText(getString(R.string.reply_to, displayName));
        mCommentEdit.setSelection(mCommentEdit.length());
        onCommentClick();
    }

    @Override
    public void onClick(String from, String item) {
        // The click goes on to the fragment with its "from" tag, so the fragment can tell which
        // dialog sent it.
        mFragment.onClick(from, item);
    }
}
