package net.evrolio.rgss;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A game screen that may carry a chat panel over the game. The chat service is no part of this
 * code: the panel is a plain view.
 */
public abstract class BaseActivity extends Activity {
    protected String gamePackageID;

    private View mChatPanel;

    protected abstract void enableSurface(boolean enable);

    /** For a game started with a gamePackageID, lays the chat panel over it, shown at first. */
    protected void initChatPanel() {
        if (gamePackageID == null) {
            return;
        }

        TextView panel = new TextView(this);
        panel.setText("Chat");
        panel.setBackgroundColor(Color.WHITE);
        panel.setTextColor(Color.BLACK);
        addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mChatPanel = panel;

        enableSurface(false);
    }

    /** Hides or shows the chat panel; the game takes input while it is hidden. Returns whether it shows. */
    protected boolean toggleChat() {
        boolean show = mChatPanel.getVisibility() != View.VISIBLE;

        mChatPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        enableSurface(!show);

        return show;
    }
}
